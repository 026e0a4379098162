/*
 * Drives MainActivity through Robolectric while a UDP socket on loopback takes the server's part.
 * Each test starts the activity and connects with Auto Connect or Connect To, which answer()
 * completes. It then works the connect screen, touchpad, click bar, keyboard, menus or settings,
 * and reads the app's datagrams until the expected event string appears. setUp writes the app's
 * port and loopback address to the default preferences before any activity is built. The helpers
 * share m_activity and m_server, and every UI action idles the main looper, so work the app posts
 * runs before the next assertion or read.
 */
package tw.alrodor.swordsoft.mousetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs run from MainActivity; a socket on loopback plays the PC's server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final InetAddress m_loopback = InetAddress.getLoopbackAddress();
    /**
     * Receives every datagram the app sends; its own port is never written where the app reads
     * settings, and answer() is the only datagram it sends to the app.
     */
    private DatagramSocket m_server;
    /**
     * Written to the server_port preference; answer() sends to it, and the busy-port, Wi-Fi-off
     * and quit tests bind it themselves to learn whether the app holds it.
     */
    private int m_iPort;
    private ActivityController<MainActivity> m_controller;
    private MainActivity m_activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the 5 s timeout makes receive() in expect() throw
        // SocketTimeoutException rather than hang when an event never comes.
        m_server = new DatagramSocket(0, m_loopback);
        m_server.setSoTimeout(5000);
        // Binding a second socket to port 0 picks another free port, which is closed at once so
        // the app can take it; since both sockets are bound at the same moment, m_iPort is never
        // m_server's port.
        try (DatagramSocket t_free = new DatagramSocket(0)) {
            m_iPort = t_free.getLocalPort();
        }
        // commit() writes synchronously, so the activity built later in startApp already sees the
        // port and loopback address.
        prefs().edit().putString("server_port", "" + m_iPort)
                .putString("server_ipaddress", m_loopback.getHostAddress()).commit();
        // Robolectric resets shadow state for each test, so Wi-Fi is connected again here;
        // wifiOffOffersWifiSettingsAndSendsNothing overrides it afterwards.
        Start.setWifi(true);
    }

    @After
    public void tearDown() {
        // backAsksBeforeQuitting destroys the activity itself, so the controller is only driven to
        // destroy when that has not happened.
        if (m_controller != null && !m_controller.get().isDestroyed()) {
            m_controller.pause().stop().destroy();
        }
        m_server.close();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void startApp() {
        // setup() runs create, start, postCreate, resume and visible, so the views have a size
        // before a test touches them.
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_controller.get();
    }

    private String status() throws Exception {
        // The status line's text sits in a private field of the ConnectInfo view, read by
        // reflection; renaming m_strText makes every status check fail with NoSuchFieldException.
        Field t_text = ConnectInfo.class.getDeclaredField("m_strText");
        t_text.setAccessible(true);
        return (String) t_text.get(m_activity.findViewById(R.id.connect_info));
    }

    /** Lets the app's threads and main looper run until the status line shows the string. */
    private void waitStatus(int iStringId) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s: each sleep lets the app's network threads work,
        // and each idle runs what they posted to the main thread.
        for (int i = 0; i < 100 && !status().equals(m_activity.getString(iStringId)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails showing the expected and actual
        // strings.
        assertEquals(m_activity.getString(iStringId), status());
    }

    /** The server's answer to the app's hello, sent to the app's port. */
    private void answer() throws Exception {
        byte[] t_hello = "@Mousetrack_Server@".getBytes();
        // Sent from m_server to m_iPort, so the reply's source is the same server socket that
        // expect() later reads.
        m_server.send(new DatagramPacket(t_hello, t_hello.length, m_loopback, m_iPort));
        waitStatus(R.string.connect_info4);
    }

    /** Reads datagrams until their events, joined, hold the expected ones. */
    private void expect(String strEvents) throws Exception {
        StringBuilder t_events = new StringBuilder();
        byte[] t_buffer = new byte[1024];
        // contains, not equals: events sent earlier are tolerated, but the expected ones must
        // arrive contiguous and in order, even when split over several datagrams.
        while (!t_events.toString().contains(strEvents)) {
            DatagramPacket t_packet = new DatagramPacket(t_buffer, t_buffer.length);
            // Blocks up to the 5 s timeout set in setUp; a missing event ends in
            // SocketTimeoutException and fails the test.
            m_server.receive(t_packet);
            // The first byte of each datagram is skipped, so a datagram of 10 bytes adds its bytes
            // 1 to 9; the buffer is reused, and anything past 1024 bytes is cut off.
            t_events.append(new String(t_buffer, 1, t_packet.getLength() - 1));
        }
    }

    private void click(int iId) {
        m_activity.findViewById(iId).performClick();
        // Idling after the click runs anything the listener posted to the main looper before the
        // test goes on; press and menu do the same.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(AlertDialog dialog, int iButton) {
        dialog.getButton(iButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Auto Connect, answered by the test's server. */
    private void autoConnect() throws Exception {
        click(R.id.auto_connect);
        answer();
    }

    private void menu(int iId) {
        shadowOf(m_activity).clickMenuItem(iId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many threads run one of MainActivity's runnables (register, receive, send). */
    private static long appThreads() {
        // A thread counts when any frame of its stack belongs to a class nested in MainActivity,
        // with a name starting MainActivity$; that matches its anonymous and inner classes, but
        // not MainActivity itself.
        return Thread.getAllStackTraces().values().stream().filter(t_stack -> Arrays.stream(t_stack)
                .anyMatch(t_frame -> t_frame.getClassName().startsWith(MainActivity.class.getName() + "$"))).count();
    }

    /** One touch event on the view; xy holds each finger's x and y. */
    private static void touch(View view, int iAction, float... xy) {
        // Integer division: an odd number of values drops the last one.
        int t_iCount = xy.length / 2;
        MotionEvent.PointerProperties[] t_properties = new MotionEvent.PointerProperties[t_iCount];
        MotionEvent.PointerCoords[] t_coords = new MotionEvent.PointerCoords[t_iCount];
        for (int i = 0; i < t_iCount; i++) {
            t_properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids are 0, 1, ... in argument order; several fingers are sent with plain
            // ACTION_DOWN, MOVE and UP rather than the pointer actions.
            t_properties[i].id = i;
            t_coords[i] = new MotionEvent.PointerCoords();
            t_coords[i].x = xy[2 * i];
            t_coords[i].y = xy[2 * i + 1];
        }
        long t_lTime = SystemClock.uptimeMillis();
        // Down time equals event time; meta and button state are 0, precision is 1 on both axes,
        // and device, edge flags, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t_lTime, t_lTime, iAction, t_iCount, t_properties, t_coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger down, a first move that seeds the reference point, 30 px right, then still. */
    private static void drag(View pad) {
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 110, 100);
        // From 110 to 140 is the 30 px the tests expect as 1;30;0;0. The repeated move at 140 then
        // shows how far the reference point lagged: 1;10;0;0 at track speed 25, and 1;0;0;0 once
        // the settings test sets it to 0.
        touch(pad, MotionEvent.ACTION_MOVE, 140, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 140, 100);
    }

    @Test
    public void startsOnConnectScreen() throws Exception {
        startApp();
        // Before any connect attempt the status is connect_info0; with the default settings,
        // screen-on is set and fullscreen is not.
        assertEquals(m_activity.getString(R.string.connect_info0), status());
        assertTrue(m_activity.findViewById(R.id.auto_connect).hasOnClickListeners());
        assertTrue(m_activity.findViewById(R.id.connect_to).hasOnClickListeners());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.copyright).getVisibility());
        int t_iFlags = m_activity.getWindow().getAttributes().flags;
        assertTrue((t_iFlags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse((t_iFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void autoConnectRegistersAndSends() throws Exception {
        startApp();
        click(R.id.auto_connect);
        // Right after the click, before any answer, the status already reads connect_info2.
        assertEquals(m_activity.getString(R.string.connect_info2), status());
        answer();
        // AddString hands the app an event string through a static call; expect() shows it
        // reaching m_server unchanged.
        MainActivity.AddString("1;5;-3;0@");
        expect("1;5;-3;0@");
        // Connecting again leaves only the new socket's send thread.
        autoConnect();
        // The pause gives the first connection's threads time to end before they are counted.
        Thread.sleep(100);
        assertEquals(1, appThreads());
        MainActivity.AddString("1;2;0;0@");
        expect("1;2;0;0@");
    }

    @Test
    public void autoConnectOnBusyOrBadPortShowsError() throws Exception {
        startApp();
        // Holding m_iPort here makes the app's own bind fail, which must show connect_info1; the
        // socket is closed as the block ends.
        try (DatagramSocket t_busy = new DatagramSocket(m_iPort)) {
            click(R.id.auto_connect);
            assertEquals(m_activity.getString(R.string.connect_info1), status());
        }
        // 70000 is above the largest UDP port, 65535.
        prefs().edit().putString("server_port", "70000").commit();
        // Calling onActivityResult with RESULT_OK makes the activity take in the changed port, as
        // it does on returning from settings.
        m_activity.onActivityResult(0, Activity.RESULT_OK, null);
        click(R.id.auto_connect);
        assertEquals(m_activity.getString(R.string.connect_info1), status());
    }

    @Test
    public void connectToTypedAddressRegistersAndSends() throws Exception {
        startApp();
        click(R.id.connect_to);
        AlertDialog t_dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The Connect To dialog's view is the EditText, filled in advance with the
        // server_ipaddress preference.
        EditText t_input = (EditText) shadowOf(t_dialog).getView();
        assertEquals(m_loopback.getHostAddress(), t_input.getText().toString());
        // The same address is typed again, so the connection is made from the typed text.
        t_input.setText(m_loopback.getHostAddress());
        press(t_dialog, DialogInterface.BUTTON_POSITIVE);
        answer();
        MainActivity.AddString("100;65;@");
        expect("100;65;@");
    }

    @Test
    public void wifiOffOffersWifiSettingsAndSendsNothing() throws Exception {
        Start.setWifi(false);
        startApp();
        click(R.id.auto_connect);
        AlertDialog t_dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With Wi-Fi off, Auto Connect opens a dialog titled connect_wifi0 instead of connecting.
        assertEquals(m_activity.getString(R.string.connect_wifi0), shadowOf(t_dialog).getTitle());
        press(t_dialog, DialogInterface.BUTTON_POSITIVE);
        // Its positive button starts the system Wi-Fi settings screen, and the status stays
        // connect_info0.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());
        assertEquals(m_activity.getString(R.string.connect_info0), status());
        // Binding m_iPort would throw BindException if the app had opened a socket on it, so this
        // checks that nothing was bound.
        new DatagramSocket(m_iPort).close();
    }

    @Test
    public void touchpadMovesClicksAndScrolls() throws Exception {
        startApp();
        autoConnect();
        menu(R.id.action_touchpad);
        View t_pad = m_activity.findViewById(R.id.touchpad);
        // Track speed 25: the reference point advances 30 / 1.5 px, so 10 px are sent again.
        drag(t_pad);
        // Lifting after the drag adds no event, and the short tap after it gives left down and up,
        // 2 and 3.
        touch(t_pad, MotionEvent.ACTION_UP, 140, 100);
        touch(t_pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(t_pad, MotionEvent.ACTION_UP, 100, 100);
        // idleFor advances the main looper's clock 400 ms, running any work the tap posted with a
        // delay before the two-finger gesture begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Scroll speed 75: two fingers scroll once their centre moves more than 25 px.
        touch(t_pad, MotionEvent.ACTION_DOWN, 100, 200);
        // The fingers' centre starts at (125, 200), goes 100 px up to (125, 100), then 100 px
        // right to (225, 100). The expected string holds one vertical step 8;0;0;1 and one
        // horizontal step 9;0;0;1, so each 100 px move gives a single step.
        touch(t_pad, MotionEvent.ACTION_MOVE, 100, 200, 150, 200);
        touch(t_pad, MotionEvent.ACTION_MOVE, 100, 100, 150, 100);
        touch(t_pad, MotionEvent.ACTION_MOVE, 200, 100, 250, 100);
        touch(t_pad, MotionEvent.ACTION_UP, 200, 100);
        expect("1;30;0;0@1;10;0;0@2;0;0;0@3;0;0;0@8;0;0;1@9;0;0;1@");
    }

    @Test
    public void stripsScrollWithoutTwoFingerScrolling() throws Exception {
        // Turned off before startApp, so the activity reads it when built.
        prefs().edit().putBoolean("touchpad_scrolltwofinger", false).commit();
        startApp();
        autoConnect();
        menu(R.id.action_touchpad);
        View t_pad = m_activity.findViewById(R.id.touchpad);
        // These points lie 10 px inside the right and bottom edges, using the laid-out size of the
        // pad.
        int t_iRight = t_pad.getWidth() - 10;
        int t_iBottom = t_pad.getHeight() - 10;
        // A one-finger drag 100 px down along the right edge scrolls vertically by -1 (8;0;0;-1),
        // and 100 px right along the bottom edge scrolls horizontally by +1 (9;0;0;1). The
        // expected string holds no move events between them.
        touch(t_pad, MotionEvent.ACTION_DOWN, t_iRight, 50);
        touch(t_pad, MotionEvent.ACTION_MOVE, t_iRight, 150);
        touch(t_pad, MotionEvent.ACTION_UP, t_iRight, 150);
        touch(t_pad, MotionEvent.ACTION_DOWN, 50, t_iBottom);
        touch(t_pad, MotionEvent.ACTION_MOVE, 150, t_iBottom);
        touch(t_pad, MotionEvent.ACTION_UP, 150, t_iBottom);
        expect("8;0;0;-1@9;0;0;1@");
    }

    @Test
    public void clickBarSendsLeftMiddleRight() throws Exception {
        startApp();
        autoConnect();
        menu(R.id.action_touchpad);
        View t_bar = m_activity.findViewById(R.id.touchbtn);
        // Left edge, middle and right edge of the click bar give down and up codes 2 and 3, 4 and
        // 5, 6 and 7: the left, middle and right buttons, as MousetrackServer decodes them.
        for (int t_iX : new int[] { 10, t_bar.getWidth() / 2, t_bar.getWidth() - 10 }) {
            touch(t_bar, MotionEvent.ACTION_DOWN, t_iX, 10);
            touch(t_bar, MotionEvent.ACTION_UP, t_iX, 10);
        }
        expect("2;0;0;0@3;0;0;0@4;0;0;0@5;0;0;0@6;0;0;0@7;0;0;0@");
    }

    @Test
    public void keyboardSendsKeysAndHeldShift() throws Exception {
        startApp();
        autoConnect();
        menu(R.id.action_keyboard);
        // Each click sends a key-down (100) and key-up (101) pair for one key code.
        click(R.id.button4_2);
        click(R.id.button2_2);
        click(R.id.button4_13);
        View t_shift = m_activity.findViewById(R.id.button5_1);
        // Holding shift by touch rather than click keeps it pressed. So its down, 100;160, comes
        // before the next key's pair, and its up, 101;160, only after the finger lifts.
        touch(t_shift, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(t_shift.isPressed());
        click(R.id.button5_2);
        touch(t_shift, MotionEvent.ACTION_UP, 1, 1);
        expect("100;65;@101;65;@100;49;@101;49;@100;13;@101;13;@100;160;@100;90;@101;90;@101;160;@");
    }

    @Test
    public void presentationToolsSendTheirNumbers() throws Exception {
        startApp();
        autoConnect();
        // The five tools are chosen in this order and send 99 with 0 to 4 in the same order.
        for (int t_iId : new int[] { R.id.action_spotlight, R.id.action_livedraw, R.id.action_mouseclick,
                R.id.action_keystroke, R.id.action_livezoom }) {
            menu(t_iId);
        }
        expect("99;0;@99;1;@99;2;@99;3;@99;4;@");
    }

    @Test
    public void settingsOpenShowHelpAndTakeEffect() throws Exception {
        startApp();
        autoConnect();
        menu(R.id.action_touchpad);
        menu(R.id.action_settings);
        // Choosing Settings starts AppPreferences; its intent is reused to build that activity and
        // later to return the result.
        Intent t_intent = shadowOf(m_activity).getNextStartedActivity();
        AppPreferences t_settings = Robolectric.buildActivity(AppPreferences.class, t_intent).setup().get();
        for (String t_strKey : new String[] { "general_fullscreen", "general_keepscreenon", "general_help", "server_ipaddress",
                "server_port", "touchpad_trackspeed", "touchpad_scrollspeed", "touchpad_scrolltwofinger", "touchpad_swapmousebtn" }) {
            // findPreference gives null for a key missing from the screen, and the key serves as
            // the assertion's message.
            assertNotNull(t_strKey, t_settings.findPreference(t_strKey));
        }
        // Clicking the help preference opens a dialog titled preference0_2, whose textView1_2
        // shows help1_2.
        t_settings.onPreferenceTreeClick(t_settings.getPreferenceScreen(), t_settings.findPreference("general_help"));
        AlertDialog t_help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t_settings.getString(R.string.preference0_2), shadowOf(t_help).getTitle());
        assertEquals(t_settings.getString(R.string.help1_2), ((TextView) t_help.findViewById(R.id.textView1_2)).getText().toString());
        ((CheckBoxPreference) t_settings.findPreference("general_fullscreen")).setChecked(true);
        ((CheckBoxPreference) t_settings.findPreference("touchpad_swapmousebtn")).setChecked(true);
        ((SeekBarPreference) t_settings.findPreference("touchpad_trackspeed")).setProgress(0);
        ((EditTextPreference) t_settings.findPreference("server_ipaddress")).setText("192.168.1.20");
        ((EditTextPreference) t_settings.findPreference("server_port")).setText("");
        // Delivering RESULT_OK for that intent makes the activity take in the changed settings;
        // the emptied port gives 45454.
        shadowOf(m_activity).receiveResult(t_intent, Activity.RESULT_OK, null);
        assertEquals(45454, ((GlobalVariable) m_activity.getApplication()).m_iServerPort);

        // Fullscreen is now set. Track speed 0 turns the drag's repeated move into 1;0;0;0, and
        // with swapped buttons the left edge of the click bar sends the right-button codes 6 and
        // 7.
        assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        drag(m_activity.findViewById(R.id.touchpad));
        View t_bar = m_activity.findViewById(R.id.touchbtn);
        touch(t_bar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(t_bar, MotionEvent.ACTION_UP, 10, 10);
        // The changed server address leaves the running connection alone: the events still reach
        // m_server on loopback.
        expect("1;30;0;0@1;0;0;0@6;0;0;0@7;0;0;0@");
        menu(R.id.action_connect);
        click(R.id.connect_to);
        // The new address is the one the Connect To dialog offers next.
        assertEquals("192.168.1.20", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void connectScreenAgainShowsTheStatus() throws Exception {
        startApp();
        // Switching screens before connecting leaves the status at connect_info0; after
        // connecting, returning from the touchpad still shows connect_info4.
        menu(R.id.action_keyboard);
        menu(R.id.action_connect);
        assertEquals(m_activity.getString(R.string.connect_info0), status());
        autoConnect();
        menu(R.id.action_touchpad);
        menu(R.id.action_connect);
        assertEquals(m_activity.getString(R.string.connect_info4), status());
    }

    @Test
    public void rotationKeepsScreenAndConnection() throws Exception {
        startApp();
        autoConnect();
        menu(R.id.action_keyboard);
        // recreate() makes a new activity instance, so m_activity must be fetched again before any
        // view lookup.
        m_controller.recreate();
        m_activity = m_controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // No new answer() is sent: the key events that arrive show the connection outlived the
        // recreation.
        click(R.id.button4_2);
        expect("100;65;@101;65;@");
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        startApp();
        // Auto Connect without an answer leaves the app waiting for the server when Back is
        // pressed.
        click(R.id.auto_connect);
        m_activity.onBackPressed();
        AlertDialog t_dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_activity.getString(R.string.quit_ask0), shadowOf(t_dialog).getTitle());
        // Negative keeps the activity; a second Back answered with positive finishes it.
        press(t_dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(m_activity.isFinishing());
        m_activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(m_activity.isFinishing());
        // Destroyed here, so tearDown skips it.
        m_controller.pause().stop().destroy();
        // The port is free once the app's receive thread has left the closed socket.
        for (int i = 0; ; i++) {
            // Retries up to 101 times, 50 ms apart. The socket bound on success is closed by
            // try-with-resources, and the last BindException is rethrown to fail the test.
            try (DatagramSocket t_socket = new DatagramSocket(m_iPort)) {
                break;
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }
}
