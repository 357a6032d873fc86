/*
 * main runs JUnitCore on Launcher's single test, so the Robolectric runner sets up Android before
 * run builds the activity. run reads lines, turns each ID into an R.id field by reflection through
 * id and view, and acts on that view or menu item; after each action show idles the main looper
 * and prints the views, any extra window and then news. The counters toasts and played hold what
 * was last printed, and sound is the running total the audio listener adds to from the app's
 * threads, which is why it is atomic.
 */
package jm.AStudent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. AStudent's host here is Robolectric, which hosts only under JUnit, so this launcher
 * does Android's part and no more: it builds the activity, takes the user's actions from standard
 * input, one a line (type ID TEXT, click ID, longclick ID, menu ID, wait MS), and after each prints
 * what the screen shows. The end of input quits the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private AStudent app;
	private int toasts = 0;
	private long played = 0;
	private final AtomicLong sound = new AtomicLong();

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Traces go to stderr and the exit code is 0 only when the run passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// Registered before the activity exists and never removed; it adds the byte length of
		// every PCM write.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> sound.addAndGet(pcm.length));
		app = Robolectric.buildActivity(AStudent.class).setup().get();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		// isFinishing is checked first, so reading stops once a quit from the menu finished the
		// app.
		while (!app.isFinishing() && (line = in.readLine()) != null) {
			// The limit of 3 keeps spaces in the text: "type edtMsg a b" gives w[2] = "a b"; "type
			// edtMsg" alone clears the field.
			String[] w = line.trim().split(" ", 3);
			switch (w[0]) {
			case "type":
				((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			case "click":
				view(w[1]).performClick();
				break;
			case "longclick":
				// a long press on a list goes to its first item; a WebView leaves it to its listener
				View v = view(w[1]);
				if (v instanceof AdapterView && ((AdapterView<?>) v).getOnItemLongClickListener() != null) {
					((AdapterView<?>) v).getOnItemLongClickListener().onItemLongClick((AdapterView<?>) v, ((AdapterView<?>) v).getChildAt(0), 0, 0);
				} else if (shadowOf(v).getOnLongClickListener() != null) {
					shadowOf(v).getOnLongClickListener().onLongClick(v);
				}
				break;
			case "menu":
				// choosing closes the menu; the window builds it anew when it opens again
				app.closeOptionsMenu();
				app.invalidateOptionsMenu();
				shadowOf(app).clickMenuItem(id(w[1]));
				break;
			case "wait":
				// Pumping the looper and printing news during the wait shows results from
				// background threads as they come, not only at the next show.
				for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end; ) {
					shadowOf(Looper.getMainLooper()).idle();
					news();
					Thread.sleep(10);
				}
				break;
			default:
				System.out.println("actions: type ID TEXT, click ID, longclick ID, menu ID, wait MS");
				// Unknown words print the usage and skip show, so nothing else is printed.
				continue;
			}
			show();
		}
		// Input ended without a quit: quitting here lets the app end its threads.
		if (!app.isFinishing()) shadowOf(app).clickMenuItem(R.id.quit);
		System.out.println("quit");
	}

	private static void texts(View v, StringBuilder out) {
		// The first text gets a leading space, later ones " | ", as in " 登录 | 游客".
		if (v instanceof TextView && ((TextView) v).length() > 0) out.append(out.length() == 0 ? " " : " | ").append(((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static int id(String name) throws Exception {
		// The name must be a field of R.id; an unknown one throws and ends the run as a failure.
		return R.id.class.getField(name).getInt(null);
	}

	private View view(String name) throws Exception {
		return app.findViewById(id(name));
	}

	// what came since the last print: sound written to the audio tracks, a new toast
	private void news() {
		// Prints the total so far, not the amount since the last print.
		if (sound.get() > played) {
			played = sound.get();
			System.out.println("sound: " + played + " bytes of PCM played");
		}
		// Several toasts between checks print only as the latest one.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void show() {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("----");
		print(app.findViewById(android.R.id.content));
		// an open options menu is a window of its own
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			// The activity's own window was printed above; any other root is printed as a menu.
			if (windows.getRootView(name) == app.getWindow().getDecorView()) continue;
			StringBuilder items = new StringBuilder();
			texts(windows.getRootView(name), items);
			System.out.println("menu:" + items);
		}
		news();
	}

	private void print(View v) {
		// Children print before their parent; an AdapterView's children are skipped because its
		// items print from the adapter.
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
		// Views without an id, and the content root, print nothing themselves.
		if (v.getId() == View.NO_ID || v.getId() == android.R.id.content) return;
		String name = app.getResources().getResourceEntryName(v.getId());
		if (v instanceof TextView) {
			System.out.println(name + ": " + ((TextView) v).getText());
		} else if (v instanceof ImageView) {
			BitmapDrawable d = (BitmapDrawable) ((ImageView) v).getDrawable();
			System.out.println(name + ": " + (d == null ? "no image" : d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight()));
		} else if (v instanceof ListView) {
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < ((ListView) v).getCount(); i++) {
				Object item = ((ListView) v).getItemAtPosition(i);
				// Empty items are left out of the printed list.
				if (!"".equals(item)) items.append(items.length() == 0 ? " " : " | ").append(item);
			}
			System.out.println(name + ":" + items);
		} else if (v instanceof WebView) {
			System.out.println(name + ": " + shadowOf((WebView) v).getLastLoadedUrl());
		}
	}
}
