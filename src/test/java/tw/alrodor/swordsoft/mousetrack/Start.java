/*
 * Makes Robolectric report a connected or disconnected Wi-Fi network with loopback DHCP data. As a
 * test of its own, it also launches MainActivity and saves its window as a PNG. MainActivityTest
 * calls setWifi in setUp, and again before building the activity in its Wi-Fi-off case, so the
 * shadows are set before the app looks at the network.
 */
package tw.alrodor.swordsoft.mousetrack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app the way the device does (mvn test -Dtest=Start): Wi-Fi connected with a loopback
 * DhcpInfo, GlobalVariable from the manifest, MainActivity resumed, and its window drawn to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Wi-Fi connected or not; the DhcpInfo is 127.0.0.1 with a full mask, so broadcasts stay on loopback. */
    static void setWifi(boolean bConnected) {
        Context t_context = RuntimeEnvironment.getApplication();
        // Registers the Wi-Fi NetworkInfo under TYPE_WIFI, connected or disconnected in both
        // detailed and plain state, with subtype 0 and marked available.
        shadowOf((ConnectivityManager) t_context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        DhcpInfo t_dhcp = new DhcpInfo();
        // DhcpInfo keeps addresses as little-endian ints, so the low byte 0x7f is the first octet.
        t_dhcp.ipAddress = 0x0100007f;
        t_dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) t_context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(t_dhcp);
    }

    @Test
    public void start() throws Exception {
        setWifi(true);
        MainActivity t_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The decor view has its size after setup(), and NATIVE graphics mode makes draw render
        // real pixels into the bitmap.
        View t_view = t_activity.getWindow().getDecorView();
        Bitmap t_bitmap = Bitmap.createBitmap(t_view.getWidth(), t_view.getHeight(), Bitmap.Config.ARGB_8888);
        t_view.draw(new Canvas(t_bitmap));
        // The path is relative to the working directory; its absolute form is printed so the file
        // can be found.
        File t_file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream t_out = new FileOutputStream(t_file)) {
            t_bitmap.compress(Bitmap.CompressFormat.PNG, 100, t_out);
        }
        System.out.println("Screen: " + t_file);
    }
}
