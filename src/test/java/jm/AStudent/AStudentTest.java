/*
 * Runs the AStudent activity under Robolectric against a Python script started as a separate
 * process, which takes commands on its stdin while a reader thread copies every line it prints
 * into teacherSaid. Each test builds its own activity, starts the teacher when it needs a server,
 * acts on views or menu items, then polls with waitFor until the screen, a toast, the audio
 * listener or a teacher line shows the effect. The order matters: startTeacher comes before login,
 * and the @After method quits the app and waits for its threads before it kills the process.
 */
package jm.AStudent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Each job of AStudent against stubs/teacher.py, started on 127.0.0.1 and driven through its standard input. */
@RunWith(RobolectricTestRunner.class)
public class AStudentTest {
	/**
	 * setup() drives the activity through create, start and resume, so the login views exist as
	 * soon as a test starts; JUnit builds a new test instance, and so a new activity, for every
	 * test.
	 */
	private final ActivityController<AStudent> controller = Robolectric.buildActivity(AStudent.class).setup();
	private final AStudent app = controller.get();
	/**
	 * The reader thread appends while the test thread reads, hence the copy-on-write list; index 0
	 * is always the startup line checked in startTeacher.
	 */
	private final List<String> teacherSaid = new CopyOnWriteArrayList<>();
	private Process teacher;
	private Writer teacherIn;

	@After
	public void quit() throws Exception {
		// Tests that already chose quit leave the activity finishing, so the second click is
		// skipped.
		if (!app.isFinishing()) shadowOf(app).clickMenuItem(R.id.quit);
		// Threads are found by name only, so one left running here would be counted by the next
		// test's appThreads checks.
		waitFor(() -> appThreads() == 0);
		if (teacher != null) {
			teacher.destroy();
			teacher.waitFor();
		}
	}

	private void startTeacher() throws Exception {
		// Merging stderr puts a Python traceback into teacherSaid, so it shows as the assertion
		// message on the check below.
		teacher = new ProcessBuilder("python3", "stubs/teacher.py").redirectErrorStream(true).start();
		teacherIn = new OutputStreamWriter(teacher.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader out = new BufferedReader(new InputStreamReader(teacher.getInputStream(), StandardCharsets.UTF_8));
		// lines() ends when the destroyed process closes its stdout, which lets the reader thread
		// finish after quit.
		new Thread(() -> out.lines().forEach(teacherSaid::add)).start();
		// The first printed line is taken as the sign that the server is up before any login is
		// tried.
		waitFor(() -> teacherSaid.size() > 0);
		assertTrue(teacherSaid.get(0), teacherSaid.get(0).startsWith("teacher on"));
	}

	private void teacher(String command) throws Exception {
		// The script reads whole lines, and the writer buffers, so both the newline and the flush
		// are needed for it to see the command.
		teacherIn.write(command + "\n");
		teacherIn.flush();
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps, about ten seconds; each round idles the main
	 * looper so work posted by the app's background threads (toasts, view swaps) runs here. The
	 * last idle and assert fail the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static long appThreads() {
		// A name must be netThread or sdThread followed by exactly one digit to count.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("netThread|sdThread\\d")).count();
	}

	// the epoll instances that this JVM holds: one for each open Selector
	private static long selectors() {
		long n = 0;
		// /proc/self/fd exists only on Linux; elsewhere listFiles returns null and the loop
		// throws.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals("anon_inode:[eventpoll]")) n++;
			} catch (IOException e) {
				// closed while listed
			}
		}
		return n;
	}

	private void login(String name, String pwd) {
		((EditText) app.findViewById(R.id.etUserName)).setText(name);
		((EditText) app.findViewById(R.id.etPwd)).setText(pwd);
		// The click only starts the check; callers wait for the toast or the teacher's line.
		app.findViewById(R.id.btnLogin).performClick();
	}

	// the app drops a session whose answer came late (SystemClock.sleep does not wait here) and connects
	// again: wait for one that stays
	private void inSession(String name) throws Exception {
		// Repeats until teacherSaid did not grow during a 300 ms pause: each round waits for more
		// logins than leaves for the name, then records the size. Example: lines 登录, 离开, 登录 give 2
		// > 1, but if a late drop adds lines during the sleep the sizes differ and it waits again.
		for (int seen = -1; seen != teacherSaid.size(); Thread.sleep(300)) {
			waitFor(() -> teacherSaid.stream().filter((name + " 登录")::equals).count() > teacherSaid.stream().filter((name + " 离开")::equals).count());
			seen = teacherSaid.size();
		}
	}

	private void studentSession() throws Exception {
		startTeacher();
		login("zhangsan", "123456");
		inSession("zhangsan");
	}

	/**
	 * Callers open the ask view by menu first, since edtMsg exists only there.
	 */
	private void ask(String text) {
		((EditText) app.findViewById(R.id.edtMsg)).setText(text);
		app.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void opensOnLoginScreen() {
		assertTrue(app.findViewById(R.id.etUserName) instanceof EditText);
		assertTrue(app.findViewById(R.id.etPwd) instanceof EditText);
		assertEquals("登录", ((Button) app.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("游客", ((Button) app.findViewById(R.id.btnGuest)).getText().toString());
		assertEquals("退出", ((Button) app.findViewById(R.id.btnQuit)).getText().toString());
	}

	@Test
	public void studentLoginOpensScreenViewAndSession() throws Exception {
		startTeacher();
		login("李明", "xuesheng");
		// the check runs off the main thread: the click returns before the server's answer shows
		assertNull(ShadowToast.getTextOfLatestToast());
		// ivSc appears only after the app swaps the login layout for the screen view.
		waitFor(() -> app.findViewById(R.id.ivSc) != null);
		assertEquals("欢迎你，李明", ShadowToast.getTextOfLatestToast());
		inSession("李明");
		// Four threads match the name pattern once a student session runs.
		assertEquals(4, appThreads());
	}

	@Test
	public void guestGetsTemporaryName() throws Exception {
		startTeacher();
		app.findViewById(R.id.btnGuest).performClick();
		waitFor(() -> ShadowToast.showedToast("欢迎来听课"));
		String prefix = "您正以游客身份登录，临时名称是";
		// The toast is the prefix followed by the temporary name, which starts with 游客; cutting
		// off the prefix gives the name the teacher logs.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(prefix + "游客"));
		inSession(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
	}

	@Test
	public void screenShowsTurnedAndAgainAfterMenu() throws Exception {
		File jpeg = File.createTempFile("screen", ".jpg");
		// A black 320 by 200 picture whose path the sc command passes to the teacher.
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		studentSession();
		teacher("sc " + jpeg);
		waitFor(() -> ((ImageView) app.findViewById(R.id.ivSc)).getDrawable() != null);
		// Going to the ask view and back rebuilds the screen view, so the second wait shows the
		// image is drawn again, not only on arrival.
		shadowOf(app).clickMenuItem(R.id.ask);
		shadowOf(app).clickMenuItem(R.id.sc);
		waitFor(() -> ((ImageView) app.findViewById(R.id.ivSc)).getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.ivSc)).getDrawable()).getBitmap();
		// 320 wide by 200 high arrives as 200 by 320: the picture is shown turned a quarter.
		assertEquals(200, shown.getWidth());
		assertEquals(320, shown.getHeight());
	}

	@Test
	public void soundReachesAudioTrackAsTone() throws Exception {
		// 480 Hz at 24000 Hz: 50 samples a cycle, 256 zero crossings in each packet of 6400 samples
		ByteBuffer pcm = ByteBuffer.allocate(2 * 12800).order(ByteOrder.LITTLE_ENDIAN);
		// Amplitude 8000 of the 32767 a short holds; 12800 samples are two packets of 6400, about
		// 0.53 s.
		for (int i = 0; i < 12800; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * i / 50)));
		File wav = File.createTempFile("tone", ".wav");
		AudioFormat mono = new AudioFormat(24000, 16, 1, true, false);
		// 12800 is the frame count; signed 16-bit little-endian mono matches the ByteBuffer order.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), mono, 12800), AudioFileFormat.Type.WAVE, wav);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			assertEquals(24000, format.getSampleRate());
			// The listener is called on the app's thread that writes the track, while the test
			// thread reads size().
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		// The listener list is static, so it is removed in finally lest later tests feed it.
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			studentSession();
			teacher("sd " + wav);
			// 2 * 12800 bytes are 12800 samples, enough to hold both packets.
			waitFor(() -> played.size() >= 2 * 12800);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		// the second packet, past the codec's start
		ByteBuffer second = ByteBuffer.wrap(played.toByteArray(), 12800, 12800).order(ByteOrder.LITTLE_ENDIAN);
		int crossings = 0;
		double energy = 0;
		// The first sample only seeds last, so 6399 pairs are compared.
		short last = second.getShort();
		while (second.hasRemaining()) {
			short s = second.getShort();
			if ((s < 0) != (last < 0)) crossings++;
			energy += (double) s * s;
			last = s;
		}
		// 6400 samples / 50 per cycle = 128 cycles, two sign changes each = 256; the 25 of slack
		// allows for codec distortion.
		assertEquals(256, crossings, 25);
		// A pure sine of amplitude 8000 has an RMS of about 5657, so 2000 only rules out near
		// silence.
		assertTrue(Math.sqrt(energy / 6400) > 2000);
	}

	@Test
	public void teacherMessageGoesToTopOfList() throws Exception {
		studentSession();
		shadowOf(app).clickMenuItem(R.id.ask);
		ListView lvMsg = app.findViewById(R.id.lvMsg);
		teacher("msg 第一条");
		waitFor(() -> "第一条".equals(lvMsg.getItemAtPosition(0)));
		teacher("msg 同学们好");
		waitFor(() -> "同学们好".equals(lvMsg.getItemAtPosition(0)));
		// The newer message took position 0 and pushed the first one down.
		assertEquals("第一条", lvMsg.getItemAtPosition(1));
	}

	@Test
	public void noticeShowsAsToast() throws Exception {
		studentSession();
		teacher("pop 下课了");
		waitFor(() -> "下课了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void askingSendsTextOnceAndClearsField() throws Exception {
		studentSession();
		shadowOf(app).clickMenuItem(R.id.ask);
		// An empty field must send nothing; the exact list check below relies on it.
		ask("");
		ask("老师，这题怎么做？");
		waitFor(() -> teacherSaid.stream().anyMatch(l -> l.startsWith("zhangsan: ")));
		assertEquals("", ((TextView) app.findViewById(R.id.edtMsg)).getText().toString());
		// the empty field sent nothing: the one message that came is the text
		assertEquals(List.of("zhangsan: 老师，这题怎么做？"), teacherSaid.stream().filter(l -> l.startsWith("zhangsan: ")).toList());
	}

	@Test
	public void webPageListsStudentMessages() throws Exception {
		studentSession();
		shadowOf(app).clickMenuItem(R.id.ask);
		ask("网页上见");
		waitFor(() -> teacherSaid.contains("zhangsan: 网页上见"));
		shadowOf(app).clickMenuItem(R.id.web);
		String url = shadowOf((WebView) app.findViewById(R.id.wv)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:51107/msglist/index.htm", url);
		// Reading the same address from the JVM checks the page text, not just where the WebView
		// was pointed.
		try (var page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("zhangsan: 网页上见"));
		}
	}

	@Test
	public void menuSwitchesViewsAndQuitEndsThreads() throws Exception {
		// Taken before any connection, so selectors the app leaves open show as a difference at
		// the end.
		long selectors = selectors();
		studentSession();
		app.findViewById(R.id.ivSc).performLongClick();
		// The long press opened one window beyond the activity's own.
		assertEquals(2, WindowManagerGlobal.getInstance().getViewRootNames().length);
		shadowOf(app).clickMenuItem(R.id.ask);
		assertNotNull(app.findViewById(R.id.lvMsg));
		shadowOf(app).clickMenuItem(R.id.web);
		assertNotNull(app.findViewById(R.id.wv));
		shadowOf(app).clickMenuItem(R.id.sc);
		assertNotNull(app.findViewById(R.id.ivSc));
		shadowOf(app).clickMenuItem(R.id.quit);
		assertTrue(app.isFinishing());
		waitFor(() -> appThreads() == 0 && teacherSaid.contains("zhangsan 离开"));
		// each connection's selector is closed
		assertEquals(selectors, selectors());
	}

	@Test
	public void leavingAfterLoginEndsApp() throws Exception {
		studentSession();
		// Leaving the screen after login must make the app finish by itself.
		controller.pause().stop();
		assertTrue(app.isFinishing());
		waitFor(() -> appThreads() == 0);
	}

	@Test
	public void loginErrorsStayOnLoginScreen() throws Exception {
		// no server
		login("zhangsan", "123456");
		waitFor(() -> "建立连接失败，可能网络存在问题".equals(ShadowToast.getTextOfLatestToast()));
		startTeacher();
		// refused, with the server's reason; too long, in GB2312 bytes or in characters: nothing sent
		login("zhangsan", "654321");
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Nine Chinese characters are 18 GB2312 bytes, over 16; the toast comes at once because
		// nothing is sent.
		login("一二三四五六七八九", "1");
		assertEquals("用户名密码不能超过16字符（8汉字）", ShadowToast.getTextOfLatestToast());
		login("lisi", "123456");
		waitFor(() -> "用户名不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Seventeen letters, over 16 characters, refused before any connection.
		login("abcdefghijklmnopq", "1");
		assertEquals("用户名密码不能超过16字符（8汉字）", ShadowToast.getTextOfLatestToast());
		waitFor(() -> teacherSaid.size() >= 3);
		// The pause gives any stray line from the too-long logins time to arrive before the exact
		// comparison.
		Thread.sleep(200);
		assertEquals(List.of("zhangsan 验证：密码错误", "lisi 验证：用户名不存在"), teacherSaid.subList(1, teacherSaid.size()));
		assertNotNull(app.findViewById(R.id.btnLogin));
		// Failed logins leave no network or sound thread behind.
		assertEquals(0, appThreads());
	}
}
