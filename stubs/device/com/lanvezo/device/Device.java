// Stand-in for the phone (device stand-in, test sources). Robolectric has no activity manager, so
// this class does the phone's part for the app under Robolectric: it starts the activities the app
// starts, hands back results, binds services, runs the loopers and background work, and plays the
// user's taps, keys and network changes.
package com.lanvezo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvezo.stubs.ContentServer;
import com.weibo.net.Weibo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The phone. Run it inside a Robolectric test that names {@link ShadowSdkSandboxActivityAuthority},
 * {@link ShadowPhoneContextImpl}, {@link ShadowPhoneActivity} and {@link ShadowPhoneActivityGroup} in
 * {@code @Config(shadows = ...)} (as {@link DeviceSession} does), with {@code @LooperMode(PAUSED)} (and
 * {@code @GraphicsMode(NATIVE)} for screenshots). The phone has a 480x800 screen ({@link #QUALIFIERS})
 * and starts on wifi, with an SD card that has 8 GB free.
 *
 * <p>When the app's process ends (an uncaught exception, which first goes to the app's own
 * uncaught-exception handler if it set one; System.exit; Process.killProcess) its activities go
 * without callbacks and the home screen shows; {@code launch} starts the app again (in the same JVM,
 * so static fields keep their values). Activities declared in another process (VPlayer, ":vplayer")
 * end alone when that process is killed. An implicit intent that no activity of the app handles goes
 * to another app ("outside"); when it was started for a result, that app is left without finishing,
 * so the caller gets RESULT_CANCELED.
 *
 * <p>Commands, one a line (for {@link #run}); TARGET is an id name (R.id, or android's) or a text
 * shown on screen (first equal, then first containing), or LIST[POS] for row POS of a list or grid.
 * While a dialog is showing, only the dialog takes taps, typing and Back. After each command the
 * device prints what happened, one line an event (start, new intent, finish, result, outside,
 * service, toast, dialog, crash, process), then
 * {@code top: Activity[/shown child]}.
 * <pre>
 *   launch [CLASS]        start the manifest's launcher, or the activity CLASS (full or short name)
 *   meta KEY VALUE        change the application's meta-data KEY (before launch)
 *   tap TARGET            tap a view, a dialog button, a list row or a menu entry ("tap content":
 *                         the middle of the page, e.g. to show the player's controls; the
 *                         Weibo sign-in WebView: sign in and agree)
 *   long TARGET           long-tap (a context menu opens as a dialog; tap its entries)
 *   type ID TEXT          set the text of view ID (TEXT may be empty)
 *   ime ID [ACTION]       press the keyboard's action key in ID: search, go, send, next, done
 *   swipe left|right [TARGET]   swipe across TARGET (default: first gallery or the page);
 *                         legs joined by commas are one touch: swipe left,right,left,right
 *   drag TARGET X1,Y1 X2,Y2   put a finger on TARGET at X1,Y1 and move it to X2,Y2 (fractions of
 *                         TARGET's width and height), e.g. a seek bar's thumb
 *   end [TARGET]          scroll a list to its end (default: first list on the page)
 *   back                  press Back
 *   net wifi|mobile|off   change the network (and broadcast CONNECTIVITY_ACTION)
 *   texts                 list the visible texts as "id: text" (rows as "list[pos] id: text"), and
 *                         clickable views without text as "id: [Class]"
 *   shot FILE             save the screen as PNG
 *   wait MS               let MS milliseconds pass
 *   idle                  run until the app is idle
 *   top                   print the top activity
 *   log on|off            app log (android.util.Log) to standard error
 *   # ...                 comment
 * </pre>
 */
public class Device {
	public static final String QUALIFIERS = "w320dp-h533dp-normal-long-port-hdpi";
	/** The longest a command waits for the app to become idle. */
	public long timeoutMs = 30000;
	/** Idle means nothing ran for this long. */
	public long quietMs = 400;

	private final PrintStream out;
	private final Application app;
	private final String pkg;
	private final List<Entry> stack = new ArrayList<Entry>();
	private final Set<Thread> baseline = Collections.newSetFromMap(new IdentityHashMap<Thread, Boolean>());
	private final Map<Object, Boolean> seenDialogs = new IdentityHashMap<Object, Boolean>();
	private int seenToasts;
	/** Why the app's process ends (System.exit, a crash on another thread), noted for the main thread. */
	private volatile String death;
	private final Thread.UncaughtExceptionHandler ownHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			crash("crash in thread " + t.getName(), e);
			death = "crash";
		}
	};

	/** A command that cannot be done (nothing shown matches, bad argument). */
	public static class Usage extends IllegalArgumentException {
		Usage(String message) {
			super(message);
		}
	}

	private static class Entry {
		ActivityController<? extends Activity> c;
		Activity a;
		String process;
		Entry starter;
		String who;
		Intent request;
		int requestCode = -1;
		boolean resumed, stopped;
	}

	public Device(PrintStream out) {
		this.out = out;
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		// Robolectric 4.18 creates, binds and connects the manifest's services itself when asked to.
		System.setProperty("robolectric.bindRealServices", "true");
		baseline.addAll(Thread.getAllStackTraces().keySet());
		Thread.setDefaultUncaughtExceptionHandler(ownHandler);
		try {
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission perm) {
				}

				public void checkPermission(Permission perm, Object context) {
				}

				/** The app's own System.exit ends its process, not the JVM (the test runner's still may). */
				public void checkExit(int status) {
					for (Class<?> c : getClassContext()) {
						if (c.getClassLoader() == Device.class.getClassLoader() && !c.getName().startsWith(Device.class.getPackage().getName())) {
							if (!stack.isEmpty()) death = "System.exit(" + status + ")";
							throw new SecurityException("System.exit(" + status + ")");
						}
					}
				}
			});
		} catch (Throwable e) {
			// without it, System.exit ends the session
		}
		setNetwork("wifi");
		// an SD card is in, with 8 GB of its 16 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 4 << 20, 2 << 20, 2 << 20);
		// Native graphics: the first image decodes set up the native runtime's JNI class references,
		// which fails (and aborts the JVM) when it happens on one of the app's threads.
		try {
			File f = File.createTempFile("device", ".png");
			OutputStream os = new FileOutputStream(f);
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			BitmapFactory.decodeFile(f.getPath());
			BitmapFactory.decodeStream(new FileInputStream(f)).recycle();
			f.delete();
		} catch (Exception e) {
			// Robolectric closes files through java.io internals
			out.println("images cannot be decoded (" + e + "): run the JVM with --add-opens=java.base/java.io=ALL-UNNAMED");
		}
	}

	/** Starts the content server stand-in (data in dir) on the port unless something already listens there. */
	public static void startServer(int port, File dir) throws IOException {
		try {
			new Socket("127.0.0.1", port).close();
			return;
		} catch (IOException e) {
			// nothing listens
		}
		ContentServer.start(port, dir);
	}

	// ---------------------------------------------------------------- commands

	/** Runs the commands, one a line, until the end of the input. */
	public void run(BufferedReader in) throws Exception {
		for (String line; (line = in.readLine()) != null;) {
			command(line);
		}
		stack.clear();
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.setSecurityManager(null);
	}

	public void command(String line) {
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) return;
		out.println("> " + line);
		int sp = line.indexOf(' ');
		String cmd = sp < 0 ? line : line.substring(0, sp);
		String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
		String first = arg.indexOf(' ') < 0 ? arg : arg.substring(0, arg.indexOf(' '));
		String rest = arg.indexOf(' ') < 0 ? "" : arg.substring(arg.indexOf(' ') + 1).trim();
		boolean showTop = true;
		try {
			if (cmd.equals("launch")) {
				if (arg.length() == 0) launch(); else launch(arg);
			} else if (cmd.equals("meta")) {
				meta(first, rest);
				showTop = false;
			} else if (cmd.equals("tap")) {
				tap(arg);
			} else if (cmd.equals("long")) {
				longTap(arg);
			} else if (cmd.equals("type")) {
				type(first, rest, null);
			} else if (cmd.equals("ime")) {
				type(first, null, rest);
			} else if (cmd.equals("swipe")) {
				swipe(first, rest.length() == 0 ? null : rest);
			} else if (cmd.equals("drag")) {
				String[] to = rest.split(" +");
				if (to.length != 2) throw new Usage("drag TARGET X1,Y1 X2,Y2");
				drag(first, to[0], to[1]);
			} else if (cmd.equals("end")) {
				scrollToEnd(arg.length() == 0 ? null : arg);
			} else if (cmd.equals("back")) {
				back();
			} else if (cmd.equals("net")) {
				network(arg);
			} else if (cmd.equals("texts")) {
				for (String s : texts()) out.println(s);
				showTop = false;
			} else if (cmd.equals("shot")) {
				screenshot(new File(arg));
				out.println("saved " + arg);
				showTop = false;
			} else if (cmd.equals("wait")) {
				waitMs(Long.parseLong(arg));
			} else if (cmd.equals("idle")) {
				idle();
			} else if (cmd.equals("top")) {
			} else if (cmd.equals("log")) {
				org.robolectric.shadows.ShadowLog.stream = arg.equals("on") ? System.err : null;
				showTop = false;
			} else {
				out.println("unknown command: " + cmd);
				showTop = false;
			}
		} catch (Usage e) {
			out.println("error: " + e.getMessage());
		} catch (Throwable e) {
			mainCrash(e);
			idle();
		}
		if (showTop) out.println("top: " + topName());
		out.flush();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity and runs until the app is idle. */
	public Activity launch() {
		act(() -> {
			Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
			if (ri == null) throw new Usage("no launcher activity");
			i.setClassName(pkg, ri.activityInfo.name);
			open(i, -1, ri.activityInfo, null);
		});
		return topActivity();
	}

	/** Starts the activity named (full class name, or the end of one: "DetailPage", "Content.DetailPage"). */
	public Activity launch(String cls) {
		act(() -> {
			ActivityInfo found = null;
			try {
				for (ActivityInfo ai : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
					if (ai.name.equals(cls) || ai.name.endsWith("." + cls)) {
						found = ai;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (found == null) throw new Usage("no activity " + cls + " in the manifest");
			open(new Intent().setClassName(pkg, found.name), -1, found, null);
		});
		return topActivity();
	}

	/** Changes the application's meta-data as the package manager hands it to the app. */
	public void meta(String key, String value) {
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
		if (pi.applicationInfo.metaData == null) pi.applicationInfo.metaData = new Bundle();
		putTyped(pi.applicationInfo.metaData, key, value);
		if (app.getApplicationInfo().metaData != null && app.getApplicationInfo().metaData != pi.applicationInfo.metaData) {
			putTyped(app.getApplicationInfo().metaData, key, value);
		}
	}

	private static void putTyped(Bundle b, String key, String value) {
		Object old = b.get(key);
		if (old instanceof Integer) b.putInt(key, Integer.parseInt(value));
		else if (old instanceof Boolean) b.putBoolean(key, Boolean.parseBoolean(value));
		else if (old instanceof Float) b.putFloat(key, Float.parseFloat(value));
		else b.putString(key, value);
	}

	/** Taps the view (id name or text): a click, or an item click for a list/gallery row. */
	public void tap(String target) {
		act(() -> {
			View v = find(target);
			if (v instanceof WebView && signIn((WebView) v)) return;
			for (View w = v;;) {
				ViewParent p = w.getParent();
				if (w.isClickable() || w.hasOnClickListeners()) {
					touch(w);
					break;
				}
				if (p instanceof AdapterView) {
					AdapterView<?> av = (AdapterView<?>) p;
					int pos = av.getPositionForView(w);
					av.performItemClick(w, pos, av.getItemIdAtPosition(pos));
					break;
				}
				if (!(p instanceof View)) {
					touch(v);
					break;
				}
				w = (View) p;
			}
		});
	}

	/**
	 * The Weibo sign-in page, which Robolectric's WebView does not load: a tap on a WebView that was
	 * sent to the Weibo stand-in's authorisation URL is the user signing in and agreeing, so the page
	 * sends the WebView on to the callback URL the stand-in names (Weibo.callbackUrlFor), which the
	 * WebViewClient sees first. Returns whether it was such a page.
	 */
	private boolean signIn(WebView wv) {
		String url = shadowOf(wv).getLastLoadedUrl();
		String callback = url != null && url.startsWith(Weibo.URL_AUTHENTICATION) ? Weibo.callbackUrlFor(url) : null;
		if (callback == null) return false;
		out.println("web: " + callback);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(wv, callback)) wv.loadUrl(callback);
		return true;
	}

	/** Long-taps the view (id name or text); a context menu then shows as a dialog. */
	public void longTap(String target) {
		act(() -> {
			View v = find(target);
			View w = v;
			while (!w.isLongClickable() && w.getParent() instanceof View && !(w.getParent() instanceof AdapterView)) {
				w = (View) w.getParent();
			}
			if (!w.isLongClickable() && !(w.getParent() instanceof AdapterView)) w = v;
			w.performLongClick();
		});
	}

	/** Sets the text of the view (text null: keep it), then presses the IME action if one is named. */
	public void type(String target, String text, String action) {
		act(() -> {
			TextView tv = (TextView) find(target);
			tv.requestFocus();
			if (text != null) tv.setText(text);
			if (action != null) {
				int code = tv.getImeOptions() & EditorInfo.IME_MASK_ACTION;
				if (action.equals("search")) code = EditorInfo.IME_ACTION_SEARCH;
				else if (action.equals("go")) code = EditorInfo.IME_ACTION_GO;
				else if (action.equals("send")) code = EditorInfo.IME_ACTION_SEND;
				else if (action.equals("next")) code = EditorInfo.IME_ACTION_NEXT;
				else if (action.equals("done") || code == EditorInfo.IME_ACTION_UNSPECIFIED) code = EditorInfo.IME_ACTION_DONE;
				tv.onEditorAction(code);
			}
		});
	}

	/**
	 * Swipes a finger "left" or "right" across the view (null: the first gallery, else the page), or
	 * draws several legs in one touch ("left,right,left,right").
	 */
	public void swipe(String direction, String target) {
		act(() -> {
			View v = target != null ? find(target) : null;
			if (v == null) v = firstOf(touchRoot(), Gallery.class, HorizontalScrollView.class);
			if (v == null) v = page();
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			float y = loc[1] + v.getHeight() / 2f;
			String[] legs = direction.split(",");
			for (String leg : legs) {
				if (!leg.equals("left") && !leg.equals("right")) throw new Usage("swipe left or right, or legs of one touch: left,right,...");
			}
			// a pattern of several legs is drawn more slowly: 20 moves a leg
			int moves = legs.length == 1 ? 10 : 20;
			float left = loc[0] + v.getWidth() * 0.2f, right = loc[0] + v.getWidth() * 0.8f;
			float x = legs[0].equals("left") ? right : left;
			long t0 = SystemClock.uptimeMillis(), t = t0;
			dispatch(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
			for (String leg : legs) {
				float from = x, to = leg.equals("left") ? left : right;
				for (int i = 1; i <= moves; i++) {
					t += 10;
					dispatch(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, from + (to - from) * i / moves, y, 0));
				}
				x = to;
			}
			dispatch(MotionEvent.obtain(t0, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		});
	}

	/** Puts a finger on the view at "x,y" and moves it to "x,y" (fractions of the view's width and height). */
	public void drag(String target, String from, String to) {
		act(() -> {
			View v = find(target);
			float[] a = point(v, from), b = point(v, to);
			long t0 = SystemClock.uptimeMillis();
			dispatch(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
			for (int i = 1; i <= 10; i++) {
				dispatch(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / 10, a[1] + (b[1] - a[1]) * i / 10, 0));
			}
			dispatch(MotionEvent.obtain(t0, t0 + 110, MotionEvent.ACTION_UP, b[0], b[1], 0));
		});
	}

	/** The window point at "x,y", fractions of the view's width and height. */
	private static float[] point(View v, String xy) {
		String[] f = xy.split(",");
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		try {
			return new float[] {loc[0] + v.getWidth() * Float.parseFloat(f[0]), loc[1] + v.getHeight() * Float.parseFloat(f[1])};
		} catch (RuntimeException e) {
			throw new Usage("a point is X,Y: fractions of the width and height");
		}
	}

	/** Scrolls a list to its last row the way a finger would, telling its OnScrollListener. */
	public void scrollToEnd(String target) {
		act(() -> {
			View v = target != null ? find(target) : null;
			AbsListView lv = (AbsListView) (v instanceof AbsListView ? v : firstOf(v != null ? v : page(), AbsListView.class));
			if (lv == null) throw new Usage("no list on the screen");
			AbsListView.OnScrollListener l = null;
			try {
				Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
				f.setAccessible(true);
				l = (AbsListView.OnScrollListener) f.get(lv);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (l != null) l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			lv.setSelection(lv.getCount() - 1);
			step(50);
			if (l != null) {
				l.onScroll(lv, lv.getFirstVisiblePosition(), lv.getChildCount(), lv.getCount());
				l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		});
	}

	/** Presses Back: a showing dialog gets it, otherwise the top activity. */
	public void back() {
		act(() -> {
			Dialog d = topDialog();
			long t = SystemClock.uptimeMillis();
			KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
			KeyEvent up = new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
			if (d != null) {
				d.dispatchKeyEvent(down);
				d.dispatchKeyEvent(up);
			} else if (top() != null) {
				top().a.dispatchKeyEvent(down);
				top().a.dispatchKeyEvent(up);
			}
		});
	}

	/** Sets the network to "wifi", "mobile" or "off" and broadcasts the change. */
	public void network(String kind) {
		act(() -> {
			NetworkInfo active = setNetwork(kind);
			Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
			if (active != null) {
				i.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active);
			} else {
				i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
			}
			app.sendBroadcast(i);
		});
	}

	private NetworkInfo setNetwork(String kind) {
		boolean wifi = kind.equals("wifi"), mobile = kind.equals("mobile");
		if (!wifi && !mobile && !kind.equals("off")) throw new Usage("net wifi, mobile or off");
		NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo m = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = wifi ? w : mobile ? m : null;
		shadowOf(cm).setActiveNetworkInfo(active);
		// the phone has both radios: their state is known even when off
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		return active;
	}

	/** The visible texts of the top activity (with the child pages it shows) and its dialogs. */
	public List<String> texts() {
		List<String> lines = new ArrayList<String>();
		if (top() != null) collect(top().a.getWindow().getDecorView(), "", lines);
		for (Dialog d : dialogs()) {
			lines.add("[dialog]");
			collect(d.getWindow().getDecorView(), "", lines);
		}
		return lines;
	}

	/** Saves the screen (top activity, with its dialogs over it, dimmed behind) as PNG. */
	public void screenshot(File file) throws Exception {
		if (top() == null) throw new Usage("no activity on the screen");
		View decor = top().a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		decor.draw(c);
		for (Dialog d : dialogs()) {
			View dv = d.getWindow().getDecorView();
			c.drawColor(0x99000000);
			c.save();
			c.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			os.close();
		}
	}

	/** The activity the user sees (for an ActivityGroup, the group itself), or null. */
	public Activity topActivity() {
		return top() == null ? null : top().a;
	}

	private interface Action {
		void run() throws Exception;
	}

	/** Does what the user does, then lets the app work; app code that throws crashes the app, as on a phone. */
	private void act(Action user) {
		try {
			user.run();
		} catch (Usage e) {
			throw e;
		} catch (Throwable e) {
			mainCrash(e);
		}
		idle();
	}

	/** Lets time pass and the app work until nothing ran for {@link #quietMs}, at most {@link #timeoutMs}. */
	public void idle() {
		run(timeoutMs, true);
	}

	/** Lets ms milliseconds pass, the app working meanwhile. */
	public void waitMs(long ms) {
		run(ms, false);
	}

	// ---------------------------------------------------------------- the activity manager's part

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private String topName() {
		Entry e = top();
		if (e == null) return "(home screen)";
		String s = e.a.getClass().getSimpleName();
		if (e.a instanceof ActivityGroup) {
			Activity child = ((ActivityGroup) e.a).getLocalActivityManager().getCurrentActivity();
			if (child != null) s += "/" + child.getClass().getSimpleName();
		}
		return s;
	}

	private void run(long limit, boolean untilQuiet) {
		long start = System.currentTimeMillis(), quiet = start;
		long realLast = start;
		while (true) {
			boolean busy = false;
			try {
				long now = System.currentTimeMillis();
				busy = step(now - realLast);
				realLast = now;
				busy |= sync();
			} catch (Throwable e) {
				mainCrash(e);
				busy = true;
			}
			if (death != null) {
				if (!stack.isEmpty()) processEnded(null, death);
				death = null;
			}
			report();
			String threads = busyThreads();
			long now = System.currentTimeMillis();
			if (busy || threads != null) quiet = now;
			if (untilQuiet && now - quiet >= quietMs) break;
			if (now - start >= limit) {
				if (untilQuiet) out.println("still busy after " + limit + " ms: " + (threads != null ? threads : "main thread"));
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Moves the clock on by ms and runs the main looper's tasks that are due, at most a bounded number
	 * (a task that posts itself again runs once a step, as on a phone, where time passes meanwhile).
	 * Returns whether work was waiting before the clock moved: tasks that only came due by the time
	 * passing (animation frames, timeouts) do not keep the app busy.
	 */
	private static boolean step(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		boolean waiting = !main.isIdle();
		if (ms > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		for (int n = 0; n < 500 && !main.isIdle(); n++) {
			main.runOneTask();
		}
		return waiting;
	}

	/** Starts what the app started and closes what finished. Returns whether anything happened. */
	private boolean sync() {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null;) {
			sa.getNextStartedActivity();
			started.add(0, r);
		}
		for (ShadowActivity.IntentForResult r : started) {
			changed = true;
			Activity requester = ShadowPhoneActivity.requesters.remove(r.intent);
			ActivityInfo info = resolve(r.intent);
			if (info == null) {
				out.println("outside: " + r.intent);
				if (r.requestCode >= 0 && r.intent.getComponent() == null && requester != null) {
					// another app's page (e.g. billing) that the user leaves without finishing: its caller gets RESULT_CANCELED
					Activity root = requester;
					while (root.getParent() != null) root = root.getParent();
					out.println("result (outside) -> " + root.getClass().getSimpleName() + ": " + Activity.RESULT_CANCELED);
					Entry t = top();
					if (t != null) pause(t);
					dispatchResult(root, ShadowPhoneActivity.embeddedId(requester), r.requestCode, Activity.RESULT_CANCELED, null);
					if (t != null) resume(t);
				}
			} else {
				open(r.intent, r.requestCode, info, requester);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).a.isFinishing()) {
				close(stack.get(i));
				changed = true;
			}
		}
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			ShadowProcess.clearKilledProcesses();
			processEnded(top() == null ? null : top().process, "killProcess");
			changed = true;
		}
		return changed;
	}

	private ActivityInfo resolve(Intent intent) {
		PackageManager pm = app.getPackageManager();
		try {
			if (intent.getComponent() != null) {
				return intent.getComponent().getPackageName().equals(pkg) ? pm.getActivityInfo(intent.getComponent(), 0) : null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return ri == null || !pkg.equals(ri.activityInfo.packageName) ? null : ri.activityInfo;
	}

	@SuppressWarnings("unchecked")
	private void open(Intent request, int requestCode, ActivityInfo info, Activity requester) {
		Entry prev = top();
		Intent intent = new Intent(request).setComponent(new ComponentName(pkg, info.name));
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		if (prev != null && singleTop && prev.a.getClass().getName().equals(info.name)) {
			pause(prev);
			prev.c.newIntent(intent);
			resume(prev);
			out.println("new intent " + prev.a.getClass().getSimpleName());
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(info.name, true, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			out.println("outside: no class " + info.name);
			return;
		}
		out.println("start " + cls.getSimpleName());
		if (prev != null) pause(prev);
		Entry e = new Entry();
		e.process = info.processName;
		if (requestCode >= 0 && requester != null) {
			Activity root = requester;
			while (root.getParent() != null) root = root.getParent();
			for (Entry s : stack) {
				if (s.a == root) e.starter = s;
			}
			e.who = ShadowPhoneActivity.embeddedId(requester);
		}
		e.request = request;
		e.requestCode = requestCode;
		e.c = Robolectric.buildActivity(cls, intent);
		e.a = e.c.get();
		stack.add(e);
		e.resumed = true;
		e.c.setup();
		if (prev != null) stop(prev);
	}

	private void close(Entry e) {
		boolean wasTop = e == top();
		pause(e);
		stack.remove(e);
		Entry back = top();
		if (wasTop && back != null && back.stopped) {
			back.c.restart();
			back.stopped = false;
		}
		if (e.starter != null && stack.contains(e.starter)) {
			ShadowActivity s = shadowOf(e.a);
			out.println("result " + e.a.getClass().getSimpleName() + " -> " + e.starter.a.getClass().getSimpleName()
					+ (e.who != null ? "/" + e.who : "") + ": " + s.getResultCode());
			dispatchResult(e.starter.a, e.who, e.requestCode, s.getResultCode(), s.getResultIntent());
		}
		if (wasTop && back != null) resume(back);
		out.println("finish " + e.a.getClass().getSimpleName());
		destroy(e);
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			ShadowProcess.clearKilledProcesses();
			processEnded(e.process, "killProcess");
		}
	}

	/** Hands a result to the activity, as ActivityThread does; ActivityGroup hands it to the child named by who. */
	private static void dispatchResult(Activity to, String who, int requestCode, int resultCode, Intent data) {
		try {
			Method m = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class,
					Class.forName("android.app.ComponentCaller"), String.class);
			m.setAccessible(true);
			m.invoke(to, who, requestCode, resultCode, data, null, "ACTIVITY_RESULT");
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof RuntimeException) throw (RuntimeException) ex.getCause();
			throw (Error) ex.getCause();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private void pause(Entry e) {
		if (e.resumed) {
			e.resumed = false;
			e.c.pause();
		}
	}

	private void stop(Entry e) {
		pause(e);
		if (!e.stopped) {
			e.stopped = true;
			e.c.stop();
		}
	}

	private void resume(Entry e) {
		if (e.stopped) {
			e.stopped = false;
			e.c.restart();
		}
		if (!e.resumed) {
			e.resumed = true;
			e.c.resume();
		}
	}

	private void destroy(Entry e) {
		stop(e);
		e.c.destroy();
		removeWindow(e.a);
	}

	private static void removeWindow(Activity a) {
		try {
			a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
		} catch (RuntimeException ex) {
			// not attached
		}
	}

	/** A process of the app ended: its activities go without callbacks (process null: the app's own). */
	private void processEnded(String process, String why) {
		boolean main = process == null || process.equals(app.getApplicationInfo().processName) || process.equals(pkg);
		out.println("process " + (main ? pkg : process) + " ended (" + why + ")");
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (main || process.equals(e.process)) {
				stack.remove(i);
				removeWindow(e.a);
			}
		}
		if (main) {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				try {
					if (d.isShowing()) d.dismiss();
				} catch (RuntimeException ex) {
					// its window is gone
				}
			}
		}
		if (top() != null) resume(top());
	}

	// ---------------------------------------------------------------- what the user sees

	private void report() {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; seenToasts < toasts.size(); seenToasts++) {
			View v = toasts.get(seenToasts).getView();
			List<String> l = new ArrayList<String>();
			if (v != null) collect(v, "", l);
			out.println("toast: " + (l.isEmpty() ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : join(l)));
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !seenDialogs.containsKey(d)) {
				seenDialogs.put(d, true);
				List<String> l = new ArrayList<String>();
				collect(d.getWindow().getDecorView(), "", l);
				out.println("dialog: " + join(l));
			}
		}
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
			out.println("service " + (s.getComponent() != null ? s.getComponent().getShortClassName() : s.getAction()));
		}
	}

	private static String join(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l) sb.append(sb.length() > 0 ? " | " : "").append(s.substring(s.indexOf(": ") + 2));
		return sb.toString();
	}

	private String busyThreads() {
		String busy = null;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			Thread th = t.getKey();
			if (th == Thread.currentThread() || th.isDaemon() || baseline.contains(th)) continue;
			if (th.getState() != Thread.State.RUNNABLE && th.getState() != Thread.State.BLOCKED) continue;
			boolean server = false;
			for (StackTraceElement f : t.getValue()) {
				if (f.getClassName().startsWith(ContentServer.class.getName()) || f.getClassName().contains(".httpserver.")) server = true;
			}
			if (!server) busy = (busy == null ? "" : busy + ", ") + th.getName();
		}
		return busy;
	}

	/**
	 * App code threw on the main thread. As on a phone, the app's uncaught-exception handler (if it
	 * set one) gets it, and the process ends.
	 */
	private void mainCrash(Throwable e) {
		if (e instanceof SecurityException && String.valueOf(e.getMessage()).startsWith("System.exit")) return;
		crash("crash", e);
		if (stack.isEmpty()) return;
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		if (h != null && h != ownHandler) {
			try {
				h.uncaughtException(Thread.currentThread(), e);
			} catch (Throwable t) {
				crash("crash in the uncaught-exception handler", t);
			}
		}
		ShadowProcess.clearKilledProcesses();
		processEnded(null, "crash");
	}

	private void crash(String what, Throwable e) {
		StringBuilder sb = new StringBuilder(what).append(": ");
		for (int depth = 0; e != null && depth < 4; e = e.getCause(), depth++) {
			sb.append(depth > 0 ? "\n  caused by: " : "").append(e);
			int n = 0;
			for (StackTraceElement f : e.getStackTrace()) {
				String c = f.getClassName();
				if (c.startsWith("org.robolectric.") || c.startsWith("java.lang.reflect.") || c.startsWith("jdk.internal.")) continue;
				sb.append("\n    at ").append(f);
				if (++n == 6) break;
			}
		}
		out.println(sb);
		out.flush();
	}

	/** The page shown: the top activity's decor view, or for an ActivityGroup its shown child's. */
	private View page() {
		if (top() == null) throw new Usage("no activity on the screen");
		Activity a = top().a;
		if (a instanceof ActivityGroup) {
			Activity child = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
			if (child != null && child.getWindow().getDecorView().isShown()) return child.getWindow().getDecorView();
		}
		return a.getWindow().getDecorView();
	}

	/** Showing dialogs of the top activity (or of its children), oldest first. */
	private List<Dialog> dialogs() {
		List<Dialog> l = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
			Activity owner = c instanceof Activity ? (Activity) c : null;
			while (owner != null && owner.getParent() != null) owner = owner.getParent();
			if (owner == null || (top() != null && owner == top().a)) l.add(d);
		}
		return l;
	}

	private Dialog topDialog() {
		List<Dialog> l = dialogs();
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/** Where touches go: the top dialog if one shows, else the top activity. */
	private View touchRoot() {
		Dialog d = topDialog();
		if (d != null) return d.getWindow().getDecorView();
		if (top() == null) throw new Usage("no activity on the screen");
		return top().a.getWindow().getDecorView();
	}

	private void dispatch(MotionEvent ev) {
		Dialog d = topDialog();
		if (d != null) d.dispatchTouchEvent(ev); else top().a.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private void touch(View w) {
		long t = SystemClock.uptimeMillis();
		float x = w.getWidth() / 2f, y = w.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		boolean handled = w.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		w.dispatchTouchEvent(up);
		if (!handled) w.performClick();
	}

	/** The first shown view with the id name, or else whose text (or hint, or description) is or holds target. */
	private View find(String target) {
		// LIST[POS]: row POS of the list (or grid, gallery) LIST, as texts shows it
		if (target.matches(".+\\[\\d+\\]")) {
			int at = target.lastIndexOf('[');
			View list = find(target.substring(0, at));
			if (list instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) list;
				View row = av.getChildAt(Integer.parseInt(target.substring(at + 1, target.length() - 1)) - av.getFirstVisiblePosition());
				if (row == null) throw new Usage("nothing shown is " + target);
				return row;
			}
		}
		View root = touchRoot();
		Resources res = app.getResources();
		int id = res.getIdentifier(target, "id", pkg);
		if (id == 0) id = res.getIdentifier(target, "id", "android");
		// a number is a text (a page button's "2"): getIdentifier would take it as the id itself
		View v = id != 0 && !target.matches("\\d+") ? search(root, id, null, true) : null;
		if (v == null) v = search(root, 0, target, true);
		if (v == null) v = search(root, 0, target, false);
		if (v == null) throw new Usage("nothing shown is " + target);
		return v;
	}

	private static View search(View v, int id, String text, boolean exact) {
		if (!v.isShown()) return null;
		if (id != 0 ? v.getId() == id : matches(label(v), text, exact)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = search(g.getChildAt(i), id, text, exact);
				if (r != null) return r;
			}
		}
		return null;
	}

	private static boolean matches(String label, String text, boolean exact) {
		return label != null && (exact ? label.trim().equals(text) : label.toLowerCase().contains(text.toLowerCase()));
	}

	private static String label(View v) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (tv.getText() != null && tv.getText().length() > 0) return tv.getText().toString();
			if (tv.getHint() != null && tv.getHint().length() > 0) return tv.getHint().toString();
		}
		return v.getContentDescription() == null ? null : v.getContentDescription().toString();
	}

	@SuppressWarnings("unchecked")
	private static View firstOf(View v, Class<?>... types) {
		if (!v.isShown()) return null;
		for (Class<?> t : types) {
			if (t.isInstance(v)) return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = firstOf(g.getChildAt(i), types);
				if (r != null) return r;
			}
		}
		return null;
	}

	private void collect(View v, String row, List<String> lines) {
		if (!v.isShown()) return;
		String name = "-";
		if (v.getId() != View.NO_ID) {
			try {
				name = app.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				name = "#" + v.getId();
			}
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String s = tv.getText() == null ? "" : tv.getText().toString();
			if (s.length() == 0 && tv.getHint() != null && tv.getHint().length() > 0) s = "(" + tv.getHint() + ")";
			if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
			if (s.trim().length() > 0) lines.add(row + name + ": " + s.replace('\n', ' '));
		} else if (v.getId() != View.NO_ID && (v.isClickable() || v.hasOnClickListeners()) && !(v instanceof AdapterView)) {
			lines.add(row + name + ": [" + v.getClass().getSimpleName() + "]");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String r = row;
				if (v instanceof AdapterView) {
					r = row + name + "[" + ((AdapterView<?>) v).getPositionForView(g.getChildAt(i)) + "] ";
				}
				collect(g.getChildAt(i), r, lines);
			}
		}
	}
}
