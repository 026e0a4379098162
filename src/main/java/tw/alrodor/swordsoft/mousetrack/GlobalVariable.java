/*
 * Application subclass holding app-wide settings as public fields, which activities read by
 * casting the application context, as AppPreferences does. The field initializers give the
 * defaults until initValueFormPreferences overwrites the preference-backed fields from the default
 * SharedPreferences. When a key is missing, it uses the same defaults.
 */
package tw.alrodor.swordsoft.mousetrack;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.SocketAddress;

public class GlobalVariable extends Application {
    public boolean m_bFullscreen = false;
    public boolean m_bKeepScreenOn = true;
    /**
     * Not loaded by initValueFormPreferences, like m_bConnectWithWiFi and the two connection
     * fields below; these change only by direct assignment.
     */
    public boolean m_bStartUpConnect = false;
    public String m_strServerIpAddress = "127.0.0.1";
    public int m_iServerPort = 45454;
    public int m_iTrackSpeed = 25;
    public int m_iScrollSpeed = 75;
    public boolean m_bScrollTwofinger = true;
    public boolean m_bSwapMouseBtn = false;
    public boolean m_bConnectWithWiFi = true;
    public BluetoothDevice m_bluetoothDevice_Now = null;
    public SocketAddress m_serverAddress_Now = null;

    public void initValueFormPreferences(Context context) {
        SharedPreferences t_settings
                = PreferenceManager.getDefaultSharedPreferences(context);
        m_bFullscreen = t_settings.getBoolean("general_fullscreen", false);
        m_bKeepScreenOn = t_settings.getBoolean("general_keepscreenon", true);
        m_strServerIpAddress = t_settings.getString("server_ipaddress", "127.0.0.1");
        // The port is stored as a string. One that is not a whole number gives the default.
        try {
            m_iServerPort = Integer.parseInt(t_settings.getString("server_port", "45454"));
        } catch (NumberFormatException e) {
            m_iServerPort = 45454;
        }
        // The speeds are stored as ints, unlike the port, so getInt is used; for example, with no
        // saved values tracking is 25 and scrolling is 75.
        m_iTrackSpeed = t_settings.getInt("touchpad_trackspeed", 25);
        m_iScrollSpeed = t_settings.getInt("touchpad_scrollspeed", 75);
        m_bScrollTwofinger = t_settings.getBoolean("touchpad_scrolltwofinger", true);
        m_bSwapMouseBtn = t_settings.getBoolean("touchpad_swapmousebtn", false);
    }
}
