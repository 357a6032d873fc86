/*
 * Runs the student side of a classroom session. It logs in to a fixed server, shows streamed
 * screen images, plays up to three audio channels, lists incoming text messages and sends typed
 * questions. Each login button runs chkLogin on a worker thread with a blocking socket. On success
 * the UI thread switches to the main layout, sets keeping and starts netThread plus three audio
 * threads. netThread reconnects and re-authenticates in a loop, reads length-prefixed packets and
 * routes each by its first byte into shared buffers, posting Runnables on handler to update the
 * UI. Clearing keeping ends every loop.
 */
package jm.AStudent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class AStudent extends Activity
{
	//类型标志
	public static final byte NETHEART = 0;
	/**
	 * Each constant is the first byte of a packet body. netThread acts only on NETSD, NETSC,
	 * NETSCEND, NETMSGTXT and NETSHOWMSG, and login replies are judged by NETLOGSUCC or
	 * NETLOGFAIL.
	 */
	public static final byte NETTEACHK = 1;
	public static final byte NETSTUCHK = 2;
	public static final byte NETGUESTCHK = 3;
	public static final byte NETTEA = 4;
	public static final byte NETSTU = 5;
	public static final byte NETGUEST = 6;
	public static final byte NETLOGSUCC = 7;
	public static final byte NETLOGFAIL = 8;
	public static final byte NETSD = 9;
	public static final byte NETSDINFO = 10;
	public static final byte NETSDTEST = 11;
	public static final byte NETSDSTART = 12;
	public static final byte NETSDEND = 13;
	public static final byte NETSDSTUYES = 14;
	public static final byte NETSDSTUNO = 15;
	public static final byte NETSC = 16;
	public static final byte NETSCEND = 17;
	public static final byte NETSCINFO = 18;
	public static final byte NETSCREQUYES = 19;
	public static final byte NETSCREQUNO = 20;
	public static final byte NETMOUSE = 21;
	public static final byte NETMSGTXT = 22;
	public static final byte NETMSGPIC = 23;
	public static final byte NETMSGPICEND = 24;
	public static final byte NETNOTIC = 25;
	public static final byte NETSHOWMSG = 26;
	public static final byte NETCHGPWD = 27;
	public static final byte NETIPHONE = 28;
	
	//常量标志
	public static final int PORT = 51108;
	/**
	 * The server host comes from the astudent.server system property, with a fallback. It is used
	 * for both sockets on PORT and for the web page on port 51107.
	 */
	public static final String SERVERADDR = System.getProperty("astudent.server", "203.0.113.51");
	public static final int QUALITY = 6;
	/**
	 * This is the largest body after the type byte, so framed packets may be up to 1400 bytes. A
	 * NETSC image chunk must be exactly that size.
	 */
	public static final int TCPSIZE = 1399;
	public static final int SAMPLESPERSEC = 24000;
	/**
	 * An assembled screen image must fit in 524288 bytes, or the partial image is discarded.
	 */
	public static final int SCBUFSIZE = 1024 * 512;
	/**
	 * Login replies are one type byte followed by 1024 bytes of zero-terminated gb2312 text.
	 */
	public static final int RETURNSIZE = 1024;
	/**
	 * The login block is 32 bytes: the username in bytes 0 to 15 and the password in bytes 16 to
	 * 31, both zero padded.
	 */
	public static final int LOGINSIZE = 32;
	public static final int INFOSIZE = 32 / 2;
	/**
	 * Network timeouts use three times this value, which is 3000 ms.
	 */
	public static final int HEARTTIME = 1000;
	public static final int SPEEXCACHE = 16;
	/**
	 * A NETSD packet is 562 bytes: the type, a channel byte and one 560-byte encoded block.
	 */
	public static final int SPEEXBUFSIZE = 560;
	public static final int SPEEXFRAMESIZE = 56;
	public static final int SPEEXMAX = 4;
	/**
	 * Outgoing question text is cut to 800 encoded bytes.
	 */
	public static final int MSGTXTSIZE = 100 * 8;
	public static final int CHGPWDSIZE = 32;
	public static final int SDFRAMES = 4;
	public static final int SDFRAMESIZE = 160 * 4;
	public static final int SDBUFSIZE = 12800;
	
	/**
	 * The student login button fills this buffer. The guest button sends whatever it currently
	 * holds.
	 */
	byte[] loginBuf = new byte[LOGINSIZE];
    private Handler handler = new Handler();
	/**
	 * Loop flag for netThread and the audio threads. It is set true just before they start and
	 * false on quit or stop.
	 */
	boolean keeping = false;
    /**
     * Set once on the UI thread by the first successful login. It keeps a second success from
     * switching layouts again and makes onStop end the activity.
     */
    boolean loginSucc =  false;
    /**
     * Which layout is showing: 0 for login, 1 for the screen image, 2 for the message list, 3 for
     * the web page.
     */
    int viewStat = 0;
    /**
     * netThread sends this as the first byte of its own login. A value other than NETIPHONE also
     * makes it show the guest name pop-up.
     */
    byte loginType = NETIPHONE;
    
	static {
		// Loads the native library that supplies speexInit and speexRet.
		System.loadLibrary("func");
	}
	
	/**
	 * Holds a sequence number per channel and cache slot. Zero marks a slot that was never filled,
	 * and a higher number is newer. netThread writes these and the audio threads read them.
	 */
	int[][] speexPlay = new int[SDFRAMES][SPEEXCACHE];
	byte[][][] speexPlayBuf = new byte[SDFRAMES][SPEEXCACHE][SPEEXBUFSIZE];
	/**
	 * scBuf and scSize hold the last complete image for showSc. scLock is true while showSc
	 * decodes it.
	 */
	byte[] scBuf = new byte[SCBUFSIZE];
	int scSize = 0;
	boolean scLock = false;
	/**
	 * Text for the next showPop toast. Its length is popLen, not a terminator.
	 */
	byte[] popBuf = new byte[TCPSIZE];
	int popLen = 0;
	byte[] msgBuf = new byte[TCPSIZE];
	int msgLen = 0;
	/**
	 * The UI writes a question here and sets sendMsging. netThread sends it and clears the flag.
	 */
	byte[] sendMsgBuf = new byte[TCPSIZE];
	int sendMsgLen;
	boolean sendMsging = false;
	/**
	 * Backs the message ListView. New messages go to index 0.
	 */
	private final ArrayList<String> msg = new ArrayList<String >();
	private ArrayAdapter<String> msgAa = null;
	private ImageView ivSc;

	private Thread threadNet = null;
	private Thread threadSd0 = null;
	private Thread threadSd1 = null;
	private Thread threadSd2 = null;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow ().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// New int arrays are already zero. This loop makes the empty state of every slot explicit
		// before any thread reads it.
		for (int i = 0; i < SDFRAMES; i++)
			for (int j = 0; j < SPEEXCACHE; j++) {
				speexPlay[i][j] = 0;
			}
			
		// Ten blank rows start the list. Each incoming message removes one blank from the end, so
		// the list stays at ten rows until the blanks are used up.
		for (int i = 0; i < 10; i++) {
			msg.add("");
		}
		
		setContentView(R.layout.login);
		
		final Button btnQuit = (Button)findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keeping = false;
				finish();
			}
		});
		
		final Button btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText etUserName = (EditText)findViewById(R.id.etUserName);
				EditText etPwd = (EditText)findViewById(R.id.etPwd);
				String username = etUserName.getText().toString();
				String pwd = etPwd.getText().toString();
				int usernameLen = username.length();
				int pwdLen = pwd.length();
				// The character count is checked first. A name of 10 Chinese characters passes
				// here (10 ≤ 16) but encodes to 20 bytes, so the byte check below rejects it.
				if (usernameLen > LOGINSIZE / 2 || pwdLen > LOGINSIZE / 2) {
					Toast toast = Toast.makeText(getApplicationContext(), "用户名密码不能超过16字符（8汉字）", Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				byte[] usernameBuf = null;
				byte[] pwdBuf = null;
				try {
					usernameBuf = username.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					pwdBuf = pwd.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// each field holds at most 16 bytes once encoded
				if (usernameBuf.length > LOGINSIZE / 2 || pwdBuf.length > LOGINSIZE / 2) {
					Toast toast = Toast.makeText(getApplicationContext(), "用户名密码不能超过16字符（8汉字）", Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				// Zeroing first keeps bytes from an earlier, longer attempt out of the block.
				// "abc" fills bytes 0 to 2, bytes 3 to 15 stay zero, and the password starts at
				// byte 16.
				Arrays.fill(loginBuf, (byte)0);
				System.arraycopy(usernameBuf, 0, loginBuf, 0, usernameBuf.length);
				System.arraycopy(pwdBuf, 0, loginBuf, LOGINSIZE / 2, pwdBuf.length);
				// chkLogin can block for up to 3000 ms on connect and on each read, so it runs off
				// the UI thread. Only the layout switch is posted back through handler.
				new Thread(new Runnable() {
					public void run() {
						if (chkLogin(loginBuf, NETSTUCHK, HEARTTIME * 3)) handler.post(new Runnable() {
							public void run() {
								// Repeated clicks can start several login threads that all
								// succeed. Only the first switches the layout and starts the
								// worker threads, and nothing starts if the activity is finishing.
								if (loginSucc || isFinishing()) return;
								loginSucc = true;
								loginType = NETIPHONE;
								//隐藏键盘
								((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS); 
								setContentView(R.layout.main);
								viewStat = 1;
								ivSc = (ImageView)findViewById(R.id.ivSc);
								ivSc.setOnLongClickListener(new ImageView.OnLongClickListener() {
									public boolean onLongClick(View v) {
										openOptionsMenu();
										return false;
									}
								});					
								// keeping must be true before the threads start, or their loops
								// would exit at once.
								keeping = true;
								threadNet = new Thread(null, netThread, "netThread");
								threadNet.start();
								threadSd0 = new Thread(null, sdThread0, "sdThread0");
								threadSd0.start();
								threadSd1 = new Thread(null, sdThread1, "sdThread1");
								threadSd1.start();
								threadSd2 = new Thread(null, sdThread2, "sdThread2");
								threadSd2.start();
							}
						});
					}
				}).start();
			}
		});
		
		final Button btnGuest = (Button)findViewById(R.id.btnGuest);
		btnGuest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						// This runs the same flow as the student login but sends NETGUESTCHK with
						// the current loginBuf. It records NETGUEST so netThread later shows the
						// temporary name.
						if (chkLogin(loginBuf, NETGUESTCHK, HEARTTIME * 3)) handler.post(new Runnable() {
							public void run() {
								if (loginSucc || isFinishing()) return;
								loginSucc = true;
								loginType = NETGUEST;
								((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS); 
								setContentView(R.layout.main);
								viewStat = 1;
								ivSc = (ImageView)findViewById(R.id.ivSc);
								ivSc.setOnLongClickListener(new ImageView.OnLongClickListener() {
									public boolean onLongClick(View v) {
										openOptionsMenu();
										return false;
									}
								});					
								keeping = true;
								threadNet = new Thread(null, netThread, "netThread");
								threadNet.start();
								threadSd0 = new Thread(null, sdThread0, "sdThread0");
								threadSd0.start();
								threadSd1 = new Thread(null, sdThread1, "sdThread1");
								threadSd1.start();
								threadSd2 = new Thread(null, sdThread2, "sdThread2");
								threadSd2.start();
							}
						});
					}
				}).start();
			}
		});		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater MI = getMenuInflater();
		MI.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each view case acts only after login and only when that view is not already showing.
		// Every case returns false.
		switch (item.getItemId())
		{
		case R.id.sc:
			// Re-inflating the main layout creates a new ImageView, so ivSc is looked up again.
			// Posting showSc redraws the last image held in scBuf.
			if (loginSucc && viewStat != 1) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS); 
				setContentView(R.layout.main);
				ivSc = (ImageView)findViewById(R.id.ivSc);
				ivSc.setLongClickable(true);
				ivSc.setOnLongClickListener(new ImageView.OnLongClickListener() {
					public boolean onLongClick(View v) {
						openOptionsMenu();
						return false;
					}
				});					
				handler.post(showSc);				
				viewStat = 1;
			}
			break;
		case R.id.ask:
			if (loginSucc && viewStat != 2) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);				
				setContentView(R.layout.ask);
				ListView lvMsg= (ListView)findViewById(R.id.lvMsg);
				// The adapter wraps the shared msg list. showMsg refreshes it only while this view
				// is showing.
				msgAa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, msg);
				lvMsg.setAdapter(msgAa);
				lvMsg.setLongClickable(true);
				lvMsg.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						openOptionsMenu();
						return false;
					}
				});					
				final EditText edtMsg = (EditText)findViewById(R.id.edtMsg);
				final Button btnSend = (Button)findViewById(R.id.btnSend);
				// The text is encoded as gb2312 and cut to 800 bytes, so 1000 encoded bytes send
				// only the first 800. It is copied to sendMsgBuf, and netThread sends it the next
				// time select finds nothing to read. Empty text sets no flag.
				btnSend.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						byte[] tmp;
						try {
							tmp = edtMsg.getText().toString().getBytes("gb2312");
						} catch (UnsupportedEncodingException e) {
							return;
						}
						sendMsgLen = tmp.length;
						if (sendMsgLen > 0) {
							if (sendMsgLen > MSGTXTSIZE) sendMsgLen = MSGTXTSIZE;
							System.arraycopy(tmp, 0, sendMsgBuf, 0, sendMsgLen);
							sendMsging = true;
						}
						edtMsg.setText("");
					}
				});
				viewStat = 2;
			}		
			break;
		case R.id.web:
			if (loginSucc && viewStat != 3) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);				
				setContentView(R.layout.web);
				final WebView wv = (WebView)findViewById(R.id.wv);
				wv.setLongClickable(true);
				wv.setOnLongClickListener(new WebView.OnLongClickListener() {
					public boolean onLongClick(View v) {
						openOptionsMenu();
						return false;
					}
				});				
				wv.getSettings().setSupportZoom(false);
				wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				// Returning true after loadUrl keeps followed links inside this WebView.
				wv.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				wv.setWebChromeClient(new WebChromeClient() {
                	public void onProgressChanged(WebView view, int newProgress) {
                		// The progress feature takes 0 to 10000, so the WebView's 0 to 100 is
                		// scaled. For example, 45 becomes 4500.
                		AStudent.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                				newProgress*100);
                		super.onProgressChanged(view, newProgress);
                		}
                });
				wv.loadUrl("http://" + SERVERADDR + ":51107/msglist/index.htm");
				viewStat = 3;
			}		
			break;
		case R.id.quit:
			keeping = false;
			finish();
			break;
		}
	    return false;
	}
	
	/**
	 * After login, leaving the foreground ends the session and stops all threads. Before login,
	 * stopping changes nothing.
	 */
	public void onStop() {
		if (loginSucc) {
			keeping = false;
			finish();
		}
		super.onStop();
	}
	

	
	private Runnable netThread = new Runnable() {
		public void run() {
			boolean err;
			Selector se = null;
			SocketChannel sc = null;
			ByteBuffer buf, retuBuf;			
			int i;
			int connTimeOut;
			int selectTimeOut;
			int scPtr;
			byte retuByte;
			byte[] scBytes = new byte[SCBUFSIZE];
			
			connTimeOut = HEARTTIME * 3;
			selectTimeOut = 10;
			scPtr = 0;
			// These properties make the socket prefer IPv4 addresses.
			System.setProperty("java.net.preferIPv4Stack" , "true");   
			System.setProperty("java.net.preferIPv6Addresses" , "false");
			
			// Outer reconnect loop. Every failure closes the channel and waits 3000 ms before the
			// next attempt.
			while (keeping) {
				try {
					// Each round opens a new channel and a new selector, closing the old selector.
					// It registers for reads and starts a non-blocking connect.
					sc = SocketChannel.open();
					if (se != null) se.close();
					se = Selector.open();
					sc.configureBlocking(false);
					sc.register(se, SelectionKey.OP_READ);
					sc.connect(new InetSocketAddress(SERVERADDR, PORT));
				} catch (IOException e) {
					if (sc != null) {
						try {
							sc.close();
						} catch (IOException e1) {								
						}
					}
					SystemClock.sleep(connTimeOut);
					continue;
				}
				boolean isTimeOut = false;
				int time = 0;
				try {
					// finishConnect is polled every 10 ms, giving up after about 3000 ms (roughly
					// 300 polls).
					while (! sc.finishConnect()) {
						if (time > connTimeOut) {
							isTimeOut = true;
							break;
						}
						Log.d("正在链接", "正在链接");
						SystemClock.sleep(10);
						time += 10;
					}
					if (isTimeOut) {
						Log.d("连接错误", "找不到服务器");
						try {
							sc.close();
						} catch (IOException e1) {								
						}
						SystemClock.sleep(connTimeOut);
						continue;
					}
				} catch (IOException e) {
					Log.d("连接错误", "找不到服务器");
					try {
						sc.close();
					} catch (IOException e1) {								
					}
					SystemClock.sleep(connTimeOut);
					continue;
				}
				
				// netThread authenticates again on every connection. The body is 33 bytes,
				// loginType followed by the 32-byte block, and sendPackNIO adds the 4-byte length.
				buf = ByteBuffer.allocate(LOGINSIZE + 1);
				buf.put(loginType);
				buf.put(loginBuf);
				buf.flip();
				if (sendPackNIO(sc, buf) != buf.limit()) {
					Log.d("发送错误", "发送验证信息错误");
					try {
						sc.close();
					} catch (IOException e) {
						SystemClock.sleep(connTimeOut);
						continue;
					}
					SystemClock.sleep(connTimeOut);
					continue;
				}
				
				// The reply may be up to 1025 bytes and must arrive within 3000 ms. Its first byte
				// must be NETLOGSUCC, or the connection is retried.
				retuBuf = recvPackNIO(sc, RETURNSIZE + 1, HEARTTIME * 3);				
				if (retuBuf == null) {
					Log.d("接收错误", "接收验证信息错误");
					try {
						sc.close();
					} catch (IOException e) {
						SystemClock.sleep(connTimeOut);
						continue;
					}
					SystemClock.sleep(connTimeOut);
					continue;
				}
				retuBuf.flip();
				
				retuByte = retuBuf.get();
				if (retuByte != NETLOGSUCC) {
					Log.d("验证错误", "用户名密码不对或账号已登录");
					try {
						sc.close();
					} catch (IOException e) {
						SystemClock.sleep(connTimeOut);
						continue;
					}					
					SystemClock.sleep(connTimeOut);
					continue;						
				}
				
				if (loginType != NETIPHONE) {
					// the prefix takes 30 bytes in gb2312, the temporary name follows it
					String str = "您正以游客身份登录，临时名称是";
					try {
						System.arraycopy(str.getBytes("gb2312"), 0, popBuf, 0, 30);
					} catch (UnsupportedEncodingException e) {
						SystemClock.sleep(connTimeOut);
						continue;
					}
					// The reply text after the type byte lands at offset 30. A zero is forced at
					// index 1054 so getByteLen always finds an end, giving at most 1054 bytes for
					// the toast.
					retuBuf.get(popBuf, 30, RETURNSIZE);
					popBuf[30 + RETURNSIZE] = 0;
					popLen = getByteLen(popBuf, TCPSIZE);
					handler.post(showPop);
				}
				
				err = false;
				int sum = 0;
				Set<SelectionKey> set;
				int size, j;
				byte ret;
				ByteBuffer buf1;
				// Inner session loop. select waits up to 10 ms; a readable key reads one framed
				// packet, and an idle round sends any pending question.
				while (keeping) {
					try {
						sum = se.select(selectTimeOut);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (sum > 0) {
						set = se.selectedKeys();
						for (SelectionKey key : set) {
							int ops = key.readyOps();
							if ((ops & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
								// Each readable event reads exactly one whole packet of up to 1400
								// bytes, waiting up to 3000 ms. A null result ends the session and
								// triggers a reconnect.
								buf1 = recvPackNIO(sc, TCPSIZE + 1, connTimeOut);
								if (buf1 == null) {
									Log.d("接收错误", "接收数据出错");
									err = true;
									break;
								}
								buf1.flip();
								size = buf1.limit();
								// An empty packet has no type byte and is skipped.
								if (size < 1) continue;
								ret = buf1.get();
								
								// The block goes into the slot with the lowest sequence number,
								// which is the empty or oldest one, and gets the channel's highest
								// number plus one. For example, with numbers [5,6,7,0,…], slot 3
								// is overwritten and numbered 8.
								if (ret == NETSD && size == SPEEXBUFSIZE + 2) {
									j = buf1.get();
									// The channel byte is read signed, so values outside 0 to 3,
									// including negatives, are dropped.
									if (j >= 0 && j < SDFRAMES) {
										i = getMin(speexPlay[j], SPEEXCACHE);
										buf1.get(speexPlayBuf[j][i], 0, size - 2);
										speexPlay[j][i] = speexPlay[j][getMax(speexPlay[j], SPEEXCACHE)] + 1;
									}
								}
								
								else if (ret == NETSC && size == TCPSIZE + 1) {
									// Chunks of 1399 bytes are appended. After 374 chunks (523226
									// bytes) the next would reach 524625, which exceeds 524288, so
									// the partial image is dropped and assembly restarts.
									if (scPtr + (size - 1) > SCBUFSIZE) {
										scPtr = 0;
									} else {
										buf1.get(scBytes, scPtr, size - 1);
										scPtr += (size - 1);
									}
								}
								
								else if (ret == NETSCEND && size <= TCPSIZE + 1) {
									if (scPtr + (size - 1) > SCBUFSIZE) {
										scPtr = 0;
										continue;
									}
									buf1.get(scBytes, scPtr, size - 1);
									scPtr += (size - 1);
									// showSc.run is a synchronized method of this same object, so
									// copying into scBuf never overlaps a decode on the UI thread.
									synchronized (showSc) {
										if (! scLock) {
											System.arraycopy(scBytes, 0, scBuf, 0, scPtr);
											scSize = scPtr;
											handler.post(showSc);
										}
									}
									scPtr = 0;
								}
								
								else if (ret == NETMSGTXT && size >= 2 && size <= TCPSIZE + 1) {
									// The second byte of a text message is skipped, and the text
									// is the remaining size minus 2 bytes.
									buf1.get();
									buf1.get(msgBuf, 0, size - 2);
									msgLen = size - 2;
									handler.post(showMsg);
								}
								
								else if (ret == NETSHOWMSG && size <= TCPSIZE + 1) {
									buf1.get(popBuf, 0, size - 1);
									popLen = size - 1;
									handler.post(showPop);
								}					
							}
						}															
					} else {
						// Questions are sent only on rounds where nothing is ready to read. The
						// flag is cleared before sending, and a short write ends the session.
						if (sendMsging == true) {
							sendMsging = false;
							buf1 = ByteBuffer.allocate(sendMsgLen + 1);
							buf1.put(NETMSGTXT);
							buf1.put(sendMsgBuf, 0, sendMsgLen);
							buf1.flip();
							if (sendPackNIO(sc, buf1) != buf1.limit()) break;
						}
					}
					// Selected keys are cleared so the next select reports only fresh readiness.
					se.selectedKeys().clear();
					if (err) break;
				}
				try {
					sc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				SystemClock.sleep(connTimeOut);
			}
			// The selector is closed only once keeping is false and the reconnect loop has ended.
			try {
				if (se != null) se.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
	};		
	
	/**
	 * Plays channel 0. k starts at the channel's current highest sequence number, so blocks cached
	 * before the thread started are skipped. Each round, getMinLimit finds the slot with the next
	 * higher number, and k advances to it.
	 */
	private Runnable sdThread0 = new Runnable() {
		public void run() {
			int j = 0;
			AudioTrack audioTrack;
			byte[] sdBuf;
			int i, k;
			// tmp is 564 bytes: four bytes from speexInit, then one 560-byte cached block.
			byte[] tmp = new byte[SPEEXBUFSIZE + SDFRAMES];
		    
			k = speexPlay[j][getMax(speexPlay[j], SPEEXCACHE)];
		    // A streaming track for 16-bit mono at 24000 samples per second, with a 25600-byte
		    // buffer.
		    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
    			SAMPLESPERSEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    			AudioFormat.ENCODING_PCM_16BIT, 
    			SDBUFSIZE * 2, 
    			AudioTrack.MODE_STREAM);
			audioTrack.play();
			
		    // The first four bytes returned by speexInit are placed once at the front of tmp and
		    // sent with every block to speexRet.
		    System.arraycopy(speexInit(), 0, tmp, 0, 4);
			while (keeping) {
				i = getMinLimit(speexPlay[j], SPEEXCACHE, k);
				if (i >= 0) {
					k = speexPlay[j][i];
					System.arraycopy(speexPlayBuf[j][i], 0, tmp, 4, SPEEXBUFSIZE);
					sdBuf = speexRet(tmp);
			    	audioTrack.write(sdBuf, 0, sdBuf.length);
				} else SystemClock.sleep(10);
		    }
			audioTrack.release();
		}
	};

	/**
	 * Same player as sdThread0, reading channel 1.
	 */
	private Runnable sdThread1 = new Runnable() {
		public void run() {
			int j = 1;
			AudioTrack audioTrack;
			byte[] sdBuf;
			int i, k;
			byte[] tmp = new byte[SPEEXBUFSIZE + SDFRAMES];
		    
			k = speexPlay[j][getMax(speexPlay[j], SPEEXCACHE)];
		    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
    			SAMPLESPERSEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    			AudioFormat.ENCODING_PCM_16BIT, 
    			SDBUFSIZE * 2, 
    			AudioTrack.MODE_STREAM);
			audioTrack.play();
			
		    System.arraycopy(speexInit(), 0, tmp, 0, 4);
			while (keeping) {
				i = getMinLimit(speexPlay[j], SPEEXCACHE, k);
				if (i >= 0) {
					k = speexPlay[j][i];
					System.arraycopy(speexPlayBuf[j][i], 0, tmp, 4, SPEEXBUFSIZE);
					sdBuf = speexRet(tmp);
			    	audioTrack.write(sdBuf, 0, sdBuf.length);
				} else SystemClock.sleep(10);
		    }
			audioTrack.release();
		}
	};	
	
	/**
	 * Same player as sdThread0, reading channel 2.
	 */
	private Runnable sdThread2 = new Runnable() {
		public void run() {
			int j = 2;
			AudioTrack audioTrack;
			byte[] sdBuf;
			int i, k;
			byte[] tmp = new byte[SPEEXBUFSIZE + SDFRAMES];
		    
			k = speexPlay[j][getMax(speexPlay[j], SPEEXCACHE)];
		    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
    			SAMPLESPERSEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    			AudioFormat.ENCODING_PCM_16BIT, 
    			SDBUFSIZE * 2, 
    			AudioTrack.MODE_STREAM);
			audioTrack.play();
			
		    System.arraycopy(speexInit(), 0, tmp, 0, 4);
			while (keeping) {
				i = getMinLimit(speexPlay[j], SPEEXCACHE, k);
				if (i >= 0) {
					k = speexPlay[j][i];
					System.arraycopy(speexPlayBuf[j][i], 0, tmp, 4, SPEEXBUFSIZE);
					sdBuf = speexRet(tmp);
			    	audioTrack.write(sdBuf, 0, sdBuf.length);
				} else SystemClock.sleep(10);
		    }
			audioTrack.release();
		}
	};		

	private Runnable showSc = new Runnable() {
		// Runs on the UI thread. It decodes the scSize bytes of scBuf and shows the bitmap rotated
		// 90 degrees, so an 800×600 image is shown as 600×800. A failed decode leaves the previous
		// picture.
		public synchronized void run() {
			scLock = true;
			Bitmap bitmap = BitmapFactory.decodeByteArray(scBuf, 0, scSize);
			if (bitmap != null) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				ivSc.setImageMatrix(matrix);
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
				ivSc.setImageBitmap(resizedBitmap);
			} else Log.d("图像错误", "图像生成失败");
			scLock = false;
		}
	};
	
	private Runnable showMsg = new Runnable() {
		public void run() {
			try {
				msg.add(0, new String(msgBuf, 0, msgLen, "gb2312"));
				int endIndex = msg.size() - 1;
				// The list's blank rows are the same string literal, so == matches them. Text
				// decoded from msgBuf is a new object and never matches, which is why the list
				// grows once the blanks are gone.
				if (msg.get(endIndex) == "") msg.remove(endIndex);
			} catch (UnsupportedEncodingException e) {
				return;
			}
			// msgAa exists only after the message view has been opened, which viewStat 2 implies.
			if (viewStat == 2) msgAa.notifyDataSetChanged();
		}
	};
	
	private Runnable showPop = new Runnable() {
		public void run() {
			String str = null;
			try {
				// Decodes exactly popLen bytes of popBuf as gb2312.
				str = new String(popBuf, 0, popLen, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	private Runnable showErr = new Runnable() {
		public void run() {
			Toast toast = Toast.makeText(getApplicationContext(), "错误", Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	private Runnable showHostErr = new Runnable() {
		public void run() {
			Toast toast = Toast.makeText(getApplicationContext(), "连接断开，可能网络存在问题", Toast.LENGTH_SHORT);
			toast.show();
		}
	};		
	
	// chkLogin runs off the main thread: its toasts are shown there
	private void showToast(final String text) {
		handler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	/**
	 * Performs a blocking trial login. It connects with a timeout, applies the same timeout to
	 * reads, sends loginBuf after a type byte, and reads a reply that must be exactly 1025 bytes.
	 * The reply's first byte decides the result, and its text is shown as a toast for both failure
	 * and success. All streams and the socket are closed before returning. It returns true only
	 * for NETLOGSUCC.
	 */
	private boolean chkLogin(byte[] loginBuf, byte cLoginType, int nTimeOut) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(SERVERADDR, PORT), nTimeOut);
		} catch (UnknownHostException e) {
			showToast("建立连接失败，可能网络存在问题");
			return false;
		} catch (IOException e) {
			showToast("建立连接失败，可能网络存在问题");
			return false;
		}
		try {
			s.setSoTimeout(nTimeOut);
		} catch (SocketException e) {
			showToast("建立连接失败，可能网络存在问题");
			return false;			
		}
		
		DataInputStream din;
		DataOutputStream dout;
		try {
			din = new DataInputStream(s.getInputStream());
			dout = new DataOutputStream(s.getOutputStream());
		} catch (IOException e) {
			showToast("建立连接失败，可能网络存在问题");
			return false;
		}					
		
		byte[] sendBuf = new byte[LOGINSIZE + 1];
		sendBuf[0] = cLoginType;
		System.arraycopy(loginBuf, 0, sendBuf, 1, LOGINSIZE);
		if (sendPack(dout, sendBuf, sendBuf.length) != sendBuf.length) {
			showToast("发送验证信息失败");
			try {
				din.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				dout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		byte[] recvBuf = new byte[RETURNSIZE + 1];
		// readPack returns the body length, so a shorter reply counts as a failure.
		if (readPack(din, recvBuf, recvBuf.length) != recvBuf.length) {
			showToast("接收登录信息失败");
			try {
				din.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				dout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		switch (recvBuf[0]) {
		case NETLOGFAIL:
			// The 1024 text bytes are copied and followed by a zero, so getByteLen always stops by
			// index 1024. The toast shows the text up to its first zero.
			byte[] msgBuf = new byte[RETURNSIZE + 1];
			System.arraycopy(recvBuf, 1, msgBuf, 0, RETURNSIZE);
			msgBuf[RETURNSIZE] = 0;
			int strLen = getByteLen(msgBuf, RETURNSIZE + 1);
			String str = null;
			try {
				str = new String(msgBuf, 0, strLen, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			showToast(str);
			try {
				din.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				dout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;

		case NETLOGSUCC:
			byte[] msgBuf1 = new byte[RETURNSIZE + 1];
			System.arraycopy(recvBuf, 1, msgBuf1, 0, RETURNSIZE);
			msgBuf1[RETURNSIZE] = 0;
			int strLen1 = getByteLen(msgBuf1, RETURNSIZE + 1);
			String str1 = null;
			try {
				str1 = new String(msgBuf1, 0, strLen1, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			showToast(str1);
			try {
				din.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				dout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;

		// Any other first byte is treated as a failed login.
		default:
			showToast("登录失败");
			try {
				din.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				dout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;						
		}															
	}
	
	// packets carry a 4-byte little-endian length before the body
	private int sendPack(DataOutputStream dos, byte[] buf, int len) {
		// A length larger than the buffer returns 0, like a write error. Callers treat any result
		// other than len as failure. For example, a 33-byte body is preceded by {33,0,0,0}.
		if (len > buf.length) return 0;
		
		byte[] head = int2bytes(len);
		try {
			dos.write(head);
			dos.write(buf, 0, len);
		} catch (IOException e) {
			return 0;
		}
		return len;
	}
	
	/**
	 * The header is built from buf.limit(). The body is sent only if all 4 header bytes went out.
	 * The result is what that single write returned, or 0, and callers compare it with the limit.
	 */
	private int sendPackNIO(SocketChannel sc, ByteBuffer buf) {
		byte[] head = int2bytes(buf.limit());
		ByteBuffer buf1 = ByteBuffer.wrap(head);
		int ret = 0;
		try {
			if (sc.write(buf1) == head.length) ret = sc.write(buf);
		} catch (IOException e) {

		}
		return ret;
	}
	
	/**
	 * Polls non-blocking reads, first for the 4-byte length and then for the body, sleeping 1 ms
	 * per round. timeOut therefore counts rounds, roughly in milliseconds. It returns null on a
	 * timeout, an I/O error or a length outside 0 to sizeMax. The returned buffer is left
	 * unflipped, and a zero length gives an empty buffer.
	 */
	private ByteBuffer recvPackNIO(SocketChannel sc, int sizeMax, int timeOut) {
		int time = 0;
		ByteBuffer buf = ByteBuffer.allocate(4);
		ByteBuffer ret = null;
		try {
			while (buf.remaining() > 0) {
				if (time > timeOut) return ret;
				sc.read(buf);
				SystemClock.sleep(1);
				time++;
			}
		} catch (IOException e1) {
			return ret;
		}
		int len = bytes2int(buf.array());
		if (len < 0 || len > sizeMax) {
			return ret;
		} else {
			ret = ByteBuffer.allocate(len);
			try {
				while (ret.remaining() > 0) {
					if (time > timeOut) return null;
					sc.read(ret);
					SystemClock.sleep(1);
					time++;
				}
			} catch (IOException e) {
				return null;
			}
		}	
		return ret;
	}
	
	/**
	 * Blocking counterpart of recvPackNIO. It reads the length and then exactly that many bytes,
	 * and returns 0 on any error or a length above maxLen.
	 */
	private int readPack(DataInputStream dis, byte[] buf, int maxLen) {
		if (maxLen > buf.length) return 0;
		byte[] head = new byte[4];
		try {
			dis.readFully(head);
		} catch (IOException e) {
			return 0;
		}
		
		int len = bytes2int(head);
		if (len < 0 || len > maxLen) return 0;
		
		try {
			dis.readFully(buf, 0, len);
		} catch (IOException e) {
			return 0;
		}
		return len;
	}
	
	/**
	 * Writes the value in little-endian order, so 1025 (0x401) becomes {1,4,0,0}. Sign extension
	 * from the last shift is dropped by the byte cast.
	 */
	public static byte[] int2bytes(int i) {
		byte[] bytes = new byte[4];

		bytes[0] = (byte) (0xff & i);
		bytes[1] = (byte) ((0xff00 & i) >> 8);
		bytes[2] = (byte) ((0xff0000 & i) >> 16);
		bytes[3] = (byte) ((0xff000000 & i) >> 24);
		return bytes;
	}
	
    /**
     * Reads b[3] first and shifts it up, which makes b[0] the least significant byte and reverses
     * int2bytes. A top byte of 0x80 or more gives a negative length, which the callers reject.
     */
    static int bytes2int(byte[] b) {
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        for (int i = 3; i >= 0; i--) {
            res <<= 8;
            temp = b[i] & mask;
            res |= temp;
        }
        return res;
    }
    
    /**
     * Returns the index of the smallest value, the first one on ties. If all values are zero it
     * returns 0.
     */
    int getMin(int[] nArray, int nCount) {
    	int nRet = 0;
    	int nTmp = Integer.MAX_VALUE;
    	
		for (int i = 0; i < nCount; i++) {
			if (nArray[i] < nTmp) {
				nTmp = nArray[i];
				nRet = i;
			}
		}
		
		return nRet;
	}	
	
	/**
	 * Returns the index of the largest value. Because the scan starts at 0, an all-zero array
	 * gives index 0, and ties keep the first.
	 */
	int getMax(int[] nArray, int nCount) {
    	int nRet = 0;
    	int nTmp = 0;
    	
		for (int i = 0; i < nCount; i++) {
			if (nArray[i] > nTmp) {
				nTmp = nArray[i];
				nRet = i;
			}
		}
		
		return nRet;
	}
	
	/**
	 * Finds the smallest value strictly greater than nLimit and returns its index, or -1 if there
	 * is none. For example, [3,7,5] with a limit of 3 gives index 2 (value 5).
	 */
	int getMinLimit(int[] nArray, int nCount, int nLimit) {
    	int nRet = -1;
    	int nTmp = Integer.MAX_VALUE;
    	
		for (int i = 0; i < nCount; i++) 
			if (nArray[i] > nLimit && nArray[i] < nTmp) {
				nTmp = nArray[i];
				nRet = i;
			}
			
		return nRet;
	}	
	
	/**
	 * Returns the index of the first zero byte. A buffer with no zero in the first size bytes
	 * reads as length 0, which is why callers place a terminator.
	 */
	int getByteLen(byte[] buf, int size) {
		for (int i = 0; i < size; i++)
			if (buf[i] == 0) return i;
		return 0;
	}
	
	/**
	 * Native codec calls. speexRet receives the 564-byte tmp block, and the bytes it returns go
	 * straight into the 16-bit PCM track.
	 */
	public native byte[] speexInit();
    public native byte[] speexRet(byte[] speexBuf);
}
