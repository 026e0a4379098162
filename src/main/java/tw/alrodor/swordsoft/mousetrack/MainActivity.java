/*
 * Turns the phone into a remote input device that sends text commands over UDP to a server found
 * on the Wi-Fi network. Buttons, touch views and menu items append command frames to one static
 * buffer through AddString. A high-priority send thread drains that buffer every 5 ms to the
 * server address kept in GlobalVariable. start() opens the socket and launches a register thread,
 * which broadcasts or unicasts a hello, and a receive thread that waits for the server's reply
 * before sending is enabled. A Handler carries status codes back to the UI thread, and stop()
 * closes the socket to end the threads.
 */
package tw.alrodor.swordsoft.mousetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * One activity hosts three layouts (connection screen, touchpad, keyboard) and swaps between them
 * with setContentView, so every listener must be attached again after each swap.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
	/**
	 * Request code passed to startActivityForResult for the preferences screen and matched again
	 * in onActivityResult.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 0;
	private static String m_strData = "@";
	/**
	 * The socket used for both sending and receiving. It is replaced by start() or connect(), and
	 * worker threads copy it into a local so that closing it in stop() ends their loops.
	 */
	private DatagramSocket m_udpSocket = null;
	private String m_strServerIpAddressInput = "";
	/**
	 * Set once the server's reply arrives (or on restore). The send thread transmits only while
	 * this is true, and the receive loop exits once it becomes true.
	 */
	private boolean m_bRegisterOK = false;
	/**
	 * Which layout is showing: 0 connection screen, 1 touchpad, 2 keyboard. It is saved across
	 * recreation so the same layout comes back.
	 */
	private int m_iViewIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean t_bStartup = true;
		boolean t_bRegisterOK = false;

		GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
		// A non-null bundle means the activity is being recreated (for example after rotation), so
		// preferences already live in the application object and only the saved state is restored.
		if(savedInstanceState != null)
		{
			t_bStartup = false;
			t_bRegisterOK = savedInstanceState.getBoolean("RegisterOK");
			m_iViewIndex = savedInstanceState.getInt("ViewIndex");
		}
		else
		{
			t_globalVariable.initValueFormPreferences(this);
		}

		updateFullscreenStatus(t_globalVariable.m_bFullscreen);
		updateKeepScreenOnStatus(t_globalVariable.m_bKeepScreenOn);

		// An index outside 0..2 sets no layout at all, leaving the window empty.
		switch(m_iViewIndex){
		case 0:
			setContentView(R.layout.activity_main);
			initOnClickListener_Main();
			break;
		case 1:
			setContentView(R.layout.activity_touchpad);
			initOnClickListener_Touchpad();
			break;
		case 2:
			setContentView(R.layout.activity_keyboard);
			initOnClickListener_Keyboard();
			break;
		}

		if(t_globalVariable.m_bConnectWithWiFi)
		{
			// After recreation, a session that was already registered is resumed through
			// connect(), which skips the register handshake and relies on the server address still
			// held by the application object. Otherwise auto-connect runs only on a cold start
			// with that preference enabled.
			if(t_bRegisterOK == true)
			{
				connect(t_globalVariable.m_iServerPort);
			}
			else if(t_bStartup == true && t_globalVariable.m_bStartUpConnect == true)
			{
				start(true, t_globalVariable.m_iServerPort);
			}
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("RegisterOK", m_bRegisterOK);
		outState.putInt("ViewIndex", m_iViewIndex);
	}

	@Override
	protected void onDestroy()
	{
		// Closing the socket here ends the send and receive loops, because both poll isClosed on
		// their copy of the socket.
		stop();
		super.onDestroy();
	}

	@Override public void onBackPressed()
	{
		// Asks the user to confirm before finishing, since quitting drops the connection.
		AlertDialog.Builder t_alert = new AlertDialog.Builder(this);

		t_alert.setTitle(R.string.quit_ask0);
		t_alert.setMessage(R.string.quit_ask1);

		t_alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		});

		t_alert.setNegativeButton(android.R.string.cancel, null);
		t_alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   // Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_connect:
				// The freshly inflated connection layout has an empty status view, so the current
				// state is posted again: 4 if registered, 0 if not.
				if(m_iViewIndex != 0)
				{
					setContentView(R.layout.activity_main);
					initOnClickListener_Main();
					PostMessage(m_bRegisterOK ? 4 : 0);
				}
				m_iViewIndex = 0;
				break;
			case R.id.action_touchpad:
				if(m_iViewIndex != 1)
				{
					setContentView(R.layout.activity_touchpad);
					initOnClickListener_Touchpad();
				}
				m_iViewIndex = 1;
				break;
	        case R.id.action_keyboard:
				if(m_iViewIndex != 2)
				{
					setContentView(R.layout.activity_keyboard);
					initOnClickListener_Keyboard();
				}
				m_iViewIndex = 2;
	            break;
			case R.id.action_settings:
				startActivityForResult(new Intent(this, AppPreferences.class), REQUEST_SYSTEM_SETTINGS);
				break;
			case R.id.action_spotlight:
				// These menu items queue fixed command frames with prefix 99. They are only
				// transmitted once registration has succeeded.
				AddString("99;0;@");
				break;
			case R.id.action_livedraw:
				AddString("99;1;@");
				break;
			case R.id.action_livezoom:
				AddString("99;4;@");
				break;
			case R.id.action_mouseclick:
				AddString("99;2;@");
				break;
			case R.id.action_keystroke:
				AddString("99;3;@");
				break;
	        default:
	            break;
	    }
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_SYSTEM_SETTINGS:
			{
				// Preferences may have changed, so they are reloaded and the window flags are
				// reapplied. Only the touchpad layout caches settings (speeds, two-finger scroll,
				// swapped buttons), so it is the only one reconfigured here.
				GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
				t_globalVariable.initValueFormPreferences(this);

				updateFullscreenStatus(t_globalVariable.m_bFullscreen);
				updateKeepScreenOnStatus(t_globalVariable.m_bKeepScreenOn);
				switch(m_iViewIndex)
				{
					case 1:
						initOnClickListener_Touchpad();
						break;
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.auto_connect:
				// stop() must come before start(), because start binds a new socket to the same
				// port. Leaving the old socket open would make the bind throw and post status 1.
				stop();
				start(true, ((GlobalVariable) getApplicationContext()).m_iServerPort);
				break;

			case R.id.connect_to:
				final AlertDialog.Builder t_alert = new AlertDialog.Builder(this);
				t_alert.setTitle(R.string.connect_to);
				t_alert.setMessage(R.string.ip_address);

				GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
				final EditText t_input = new EditText(this);
				// Input is limited to digits and dots. The typed text is only read when OK is
				// pressed, and udp_register_to resolves it later.
				t_input.setInputType(InputType.TYPE_CLASS_NUMBER);
				t_input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
				t_input.setText(t_globalVariable.m_strServerIpAddress);
				t_alert.setView(t_input);

				t_alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						m_strServerIpAddressInput = t_input.getText().toString();
						stop();
						GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
						start(false, t_globalVariable.m_iServerPort);
					}
				});
				t_alert.setNegativeButton(android.R.string.cancel, null);
				t_alert.show();
				break;

			default:
				// Any other clicked view is looked up in m_keybtn_ids. A match queues a press
				// frame (100) followed by a release frame (101) with the paired value, e.g. the
				// first button sends "100;45;@101;45;@".
				for(int i=0; i<m_keybtn_ids.length; i++)
				{
					if(m_keybtn_ids[i] == v.getId())
					{
						String t_strData = "";
						t_strData += "100;" + m_keybtn_value[i] + ";@";
						t_strData += "101;" + m_keybtn_value[i] + ";@";
						MainActivity.AddString(t_strData);
						break;
					}
				}
				break;
		}
	}

	/**
	 * Synchronized on MainActivity.class, which is the same monitor the send thread takes while
	 * swapping the buffer out, so frames are never lost between its read and reset.
	 */
	public static synchronized void AddString(String str)
	{
		m_strData += str;
	}

	/**
	 * The null checks let this run against any layout, since findViewById returns null for views
	 * the current layout lacks.
	 */
	private void initOnClickListener_Main()
	{
		//btnAutoConnent
		final Button t_btnAutoConnent = (Button) findViewById(R.id.auto_connect);
		if(t_btnAutoConnent != null)
		{
			t_btnAutoConnent.setOnClickListener(this);
		}

		//btnConnectTo
		final Button t_btnConnectTo = (Button) findViewById(R.id.connect_to);
		if(t_btnConnectTo != null)
		{
			t_btnConnectTo.setOnClickListener(this);
		}

		//copyright
		final TextView t_copyright = (TextView) findViewById(R.id.copyright);
		if(t_copyright != null)
		{
			t_copyright.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Pushes the current preference values into the touchpad views. It is called on every switch
	 * to that layout and again after the settings screen returns.
	 */
	private void initOnClickListener_Touchpad()
	{
		// MainTouchpad
		MainTouchpad t_mainTouchpad = (MainTouchpad) findViewById(R.id.touchpad);
		if(t_mainTouchpad != null)
		{
			GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
			t_mainTouchpad.SetTrackSpeed(t_globalVariable.m_iTrackSpeed);
			t_mainTouchpad.SetScrollSpeed(t_globalVariable.m_iScrollSpeed);
			t_mainTouchpad.SetScrollTwofinger(t_globalVariable.m_bScrollTwofinger);
		}

		// MainTouchbtn
		MainTouchbtn t_mainTouchbtn = (MainTouchbtn) findViewById(R.id.touchbtn);
		if(t_mainTouchbtn != null)
		{
			GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
			t_mainTouchbtn.SetSwapMouseBtn(t_globalVariable.m_bSwapMouseBtn);
		}
	}

	private void initOnClickListener_Keyboard()
	{
		// Attaches the activity as click listener to the keyboard buttons by resource id; the four
		// buttons handled below get touch listeners instead.
		for(int i=0; i<m_keybtn_ids.length; i++)
		{
			switch(i)
			{
				case R.id.button5_1: // Shift
				case R.id.button6_1: // Ctrl
				case R.id.button6_2: // Win
				case R.id.button6_3: // Alt
					break;

				default:
					Button t_btnKey = (Button) findViewById(m_keybtn_ids[i]);
					if(t_btnKey != null)
					{
						t_btnKey.setOnClickListener(this);
					}
					break;
			}
		}

		// The four buttons below keep the press and release frames separate, 100 on touch down and
		// 101 on up or cancel, so they can be held while other keys are tapped. Returning true
		// consumes the event, which is why setPressed is driven by hand to show the held state.
		final Button t_btnKeyShift = (Button) findViewById(R.id.button5_1);
		if(t_btnKeyShift != null)
		{
			t_btnKeyShift.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean t_bRet = true;
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						MainActivity.AddString("100;160;@");
						t_btnKeyShift.setPressed(true);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						MainActivity.AddString("101;160;@");
						t_btnKeyShift.setPressed(false);
					}
					else
					{
						t_bRet = false;
					}
					return t_bRet;
				}
			});
		}

		final Button t_btnKeyCtrl = (Button) findViewById(R.id.button6_1);
		if(t_btnKeyCtrl != null)
		{
			t_btnKeyCtrl.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean t_bRet = true;
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						MainActivity.AddString("100;162;@");
						t_btnKeyCtrl.setPressed(true);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						MainActivity.AddString("101;162;@");
						t_btnKeyCtrl.setPressed(false);
					}
					else
					{
						t_bRet = false;
					}
					return t_bRet;
				}
			});
		}

		final Button t_btnKeyWin = (Button) findViewById(R.id.button6_2);
		if(t_btnKeyWin != null)
		{
			t_btnKeyWin.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean t_bRet = true;
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						MainActivity.AddString("100;91;@");
						t_btnKeyWin.setPressed(true);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						MainActivity.AddString("101;91;@");
						t_btnKeyWin.setPressed(false);
					}
					else
					{
						t_bRet = false;
					}
					return t_bRet;
				}
			});
		}

		final Button t_btnKeyAlt = (Button) findViewById(R.id.button6_3);
		if(t_btnKeyAlt != null)
		{
			t_btnKeyAlt.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean t_bRet = true;
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						MainActivity.AddString("100;164;@");
						t_btnKeyAlt.setPressed(true);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						MainActivity.AddString("101;164;@");
						t_btnKeyAlt.setPressed(false);
					}
					else
					{
						t_bRet = false;
					}
					return t_bRet;
				}
			});
		}
	}

	/**
	 * Parallel to m_keybtn_value: entry i here is paired with entry i there, and both hold 79
	 * entries. Adding or reordering a button means editing both arrays at the same index.
	 */
	private final int[] m_keybtn_ids =
	{
		R.id.button0_1,  R.id.button0_2,  R.id.button0_3,  R.id.button0_4,  R.id.button0_5,  R.id.button0_6,
		R.id.button1_1,  R.id.button1_2,  R.id.button1_3,  R.id.button1_4,  R.id.button1_5,  R.id.button1_6,  R.id.button1_7,
		R.id.button1_8,  R.id.button1_9, R.id.button1_10, R.id.button1_11, R.id.button1_12, R.id.button1_13,
		R.id.button2_1,  R.id.button2_2,  R.id.button2_3,  R.id.button2_4,  R.id.button2_5,  R.id.button2_6,  R.id.button2_7,
		R.id.button2_8,  R.id.button2_9, R.id.button2_10, R.id.button2_11, R.id.button2_12, R.id.button2_13, R.id.button2_14,
		R.id.button3_1,  R.id.button3_2,  R.id.button3_3,  R.id.button3_4,  R.id.button3_5,  R.id.button3_6,  R.id.button3_7,
		R.id.button3_8,  R.id.button3_9, R.id.button3_10, R.id.button3_11, R.id.button3_12, R.id.button3_13, R.id.button3_14,
		R.id.button4_1,  R.id.button4_2,  R.id.button4_3,  R.id.button4_4,  R.id.button4_5,  R.id.button4_6,  R.id.button4_7,
		R.id.button4_8,  R.id.button4_9, R.id.button4_10, R.id.button4_11, R.id.button4_12, R.id.button4_13,
		R.id.button5_1,  R.id.button5_2,  R.id.button5_3,  R.id.button5_4,  R.id.button5_5,  R.id.button5_6,  R.id.button5_7,
		R.id.button5_8,  R.id.button5_9, R.id.button5_10, R.id.button5_11, R.id.button5_12,
		R.id.button6_1,  R.id.button6_2,  R.id.button6_3,  R.id.button6_4,  R.id.button6_5,  R.id.button6_6,  R.id.button6_7
	};

	/**
	 * Values sent in the 100/101 frames for the button at the same index of m_keybtn_ids.
	 */
	private final int[] m_keybtn_value =
	{
		45,   46,   36,   35,   33,   34,
		27,  112,  113,  114,  115,  116,  117,  118,
		119, 120,  121,  122,  123,  192,
		49,   50,   51,   52,   53,   54,   55,   56,   57,   48,  189,  187,     8,
		9,    81,   87,   69,   82,   84,   89,   85,   73,   79,   80,  219,   221,
		220,  20,   65,   83,   68,   70,   71,   72,   74,   75,   76,  186,   222,    13,
		160,  90,   88,   67,   86,   66,   78,   77,  188,  190,  191,  38,
		162,  91,  164,   32,   37,   40,   39
	};

	/**
	 * Waits for the server's reply to the hello. It loops until the socket is closed or
	 * registration succeeds, and each receive blocks for up to 30 s.
	 */
	private Runnable udp_receive = new Runnable()
	{
		@Override
		public void run()
		{
			// Works on a snapshot of the socket, so a later start() that replaces the field does
			// not keep this loop alive.
			final DatagramSocket t_udpSocket = m_udpSocket;
			while((!t_udpSocket.isClosed()) && (!m_bRegisterOK))
			{
				try
				{
					final int t_iReceiveSize = 1024;
					byte[] t_buffer = new byte[t_iReceiveSize];
					DatagramPacket t_packetReceive = new DatagramPacket(t_buffer, t_buffer.length);
					t_udpSocket.setSoTimeout(30000);
					t_udpSocket.receive(t_packetReceive);
					String t_strData = new String(t_buffer, 0, t_packetReceive.getLength());

					// The reply's source address and port become the send target. Resetting the
					// buffer drops any frames queued before the connection existed.
					if(t_strData.startsWith("@Mousetrack_Server@") == true)
					{
						GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
						t_globalVariable.m_serverAddress_Now = new InetSocketAddress(t_packetReceive.getAddress(), t_packetReceive.getPort());
						m_strData = "@";
						m_bRegisterOK = true;
						Thread.sleep(500);
						PostMessage(4);
						// After a reply arrives, m_bRegisterOK is true, so the while condition
						// ends this thread.
						t_udpSocket.setSoTimeout(0);
					}
				}
				catch(SocketTimeoutException ex)
				{
					((GlobalVariable) getApplicationContext()).m_serverAddress_Now = null;
					// A 30 s silence clears the server address, which pauses the send thread, and
					// posts status 3. The loop then keeps waiting.
					PostMessage(3);
					ex.printStackTrace();
				}
				catch (SocketException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Broadcasts the hello to the Wi-Fi subnet on the server port. Broadcast is enabled only
	 * around this one send.
	 */
	private Runnable udp_register_auto = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				final String t_strData = "@Mousetrack_Client@";
				GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
				DatagramPacket t_packet = new DatagramPacket(t_strData.getBytes(), t_strData.length(), getBroadcastAddress(), t_globalVariable.m_iServerPort);
				m_udpSocket.setBroadcast(true);
				m_udpSocket.send(t_packet);
				m_udpSocket.setBroadcast(false);
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends the hello to the address typed in the connect dialog. A name that cannot be resolved
	 * raises an IOException, which is only printed, so the receive thread eventually times out and
	 * posts 3.
	 */
	private Runnable udp_register_to = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				final InetAddress t_addr = InetAddress.getByName(m_strServerIpAddressInput);
				final String t_strData = "@Mousetrack_Client@";

				GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
				final DatagramPacket t_packet = new DatagramPacket(t_strData.getBytes(), t_strData.length(), t_addr, t_globalVariable.m_iServerPort);
				m_udpSocket.send(t_packet);
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on the UI thread. A status code n is shown as the string resource named "connect_info"
	 * + n (codes 0 to 4 are posted in this file). Code 2, posted when a connection attempt starts,
	 * passes true as SetText's second argument.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int t_id = getApplication().getResources().getIdentifier("connect_info" + msg.what, "string", getApplication().getPackageName());
			// The status view exists only in the connection layout, so messages arriving while
			// another layout is shown are dropped.
			ConnectInfo t_textView = (ConnectInfo)findViewById(R.id.connect_info);
			if(t_textView != null)
			{
				t_textView.SetText(t_id, msg.what == 2 ? true : false);
			}
		}
	};

	private void PostMessage(int info)
	{
		// Routing through the Handler is required because worker threads call this and views may
		// only be touched on the UI thread.
		Message t_msg = new Message();
		t_msg.what = info;
		m_handler.sendMessage(t_msg);
	}

	private void updateFullscreenStatus(boolean bFullscreen)
	{
		// Each branch sets one flag and clears the opposite one, so switching the preference
		// either way takes effect on the current window.
		if(bFullscreen)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void updateKeepScreenOnStatus(boolean bKeepScreenOn)
	{
		if(bKeepScreenOn)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private boolean CheckStateWiFi()
	{
		// If Wi-Fi is neither connected nor connecting, a dialog offers the Wi-Fi settings and
		// false is returned, so start() opens no socket and starts no threads.
		boolean t_isWifi = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if(t_isWifi == false)
		{
			final AlertDialog.Builder t_alert = new AlertDialog.Builder(this);

			t_alert.setTitle(R.string.connect_wifi0);
			t_alert.setMessage(R.string.connect_wifi1);

			t_alert.setPositiveButton(R.string.connect_wifi2, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			});
			t_alert.setNegativeButton(android.R.string.cancel, null);
			t_alert.show();
		}
		return t_isWifi;
	}

	/**
	 * The socket must be created before the threads start, because all three runnables read
	 * m_udpSocket. The send thread idles until the receive thread records a server address and
	 * sets m_bRegisterOK.
	 */
	private void start(boolean bAutoConnent, int iPort)
	{
		try
		{
			if(CheckStateWiFi())
			{
				PostMessage(2);
				m_udpSocket = new DatagramSocket(iPort);

				Thread t_threadRegister;
				if(bAutoConnent)
				{
					t_threadRegister = new Thread(udp_register_auto);
				}
				else
				{
					t_threadRegister = new Thread(udp_register_to);
				}
				t_threadRegister.start();

				Thread t_threadReceive = new Thread(udp_receive);
				t_threadReceive.start();

				Thread t_thread = new Thread(udp_send);
				t_thread.setPriority(Thread.MAX_PRIORITY);
				t_thread.start();
			}
		}
		catch(SocketException | IllegalArgumentException ex)
		{
			PostMessage(1);
		}
	}

	/**
	 * Resumes a session without any handshake: it reopens the socket and send thread and marks the
	 * session registered, trusting the server address kept in GlobalVariable.
	 */
	private void connect(int iPort)
	{
		try
		{
			m_udpSocket = new DatagramSocket(iPort);
			Thread t_thread = new Thread(udp_send);
			t_thread.setPriority(Thread.MAX_PRIORITY);
			t_thread.start();
			m_strData = "@";
			m_bRegisterOK = true;
			PostMessage(4);
		}
		catch(SocketException | IllegalArgumentException ex)
		{
			PostMessage(1);
		}
	}

	private void stop()
	{
		// Clears queued frames and the registered flag before closing, so no stale commands are
		// sent if a new session starts.
		m_strData = "@";
		m_bRegisterOK = false;
		if(m_udpSocket != null)
		{
			m_udpSocket.close();
		}
	}

	/**
	 * Polls every 5 ms. Queued frames are sent as one datagram when the server is known and
	 * registration is done.
	 */
	private Runnable udp_send = new Runnable()
	{
		@Override
		public void run()
		{
			int t_iBeConnect = 0;
			final DatagramSocket t_udpSocket = m_udpSocket;
			while(t_udpSocket.isClosed() == false)
			{
				try
				{
					final int t_iInterval = 5;
					Thread.sleep(t_iInterval);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
				if(t_globalVariable.m_serverAddress_Now != null && m_bRegisterOK)
				{
					if(m_strData != "@")
					{
						String t_strSend;
						// The buffer is copied and reset under the same lock AddString uses, and
						// the send happens outside the lock so producers are not blocked by
						// network I/O.
						synchronized(MainActivity.class)
						{
							t_strSend = m_strData;
							m_strData = "@";
						}
						doSend(t_strSend);
						t_iBeConnect = 0;
					}
					else if(++t_iBeConnect > (30000/5))
					{
						doSend("@@");
						t_iBeConnect = 0;
					}
				}
			}
		}
	};

	private InetAddress getBroadcastAddress() throws IOException
	{
		WifiManager wifi_service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi_service.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for(int k = 0; k < 4; k++)
		{
			// Takes the lowest-order byte first, so the first octet is expected in the low byte of
			// the int.
			quads[k] = (byte)((broadcast >> k * 8) & 255);
		}

		return InetAddress.getByAddress(quads);
	}

	/**
	 * Any failure, including a missing server address, is caught and printed, so one lost datagram
	 * never stops the send loop.
	 */
	private void doSend(String message)
	{
		try
		{
			GlobalVariable t_globalVariable = (GlobalVariable) getApplicationContext();
			DatagramPacket t_packet = new DatagramPacket(message.getBytes(), message.length(), t_globalVariable.m_serverAddress_Now);
			m_udpSocket.send(t_packet);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
} // end class MainActivity
