package pkg.gappdroid9017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/**
 * The host's part of a run, as a device would do it: starts the backend replacement on a copy of
 * its data, launches InitializingActivity, then launches each activity the app starts (and runs
 * each service it starts), idling the main looper while the AsyncTasks finish, until the app rests.
 */
public class AppHost {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app started that no activity of its own answers (a browser, a player, a dialer). */
	public final List<Intent> external = new ArrayList<>();
	public final File data;
	private BackendServer server;
	/** AsyncTasks executed and not yet finished: a pool thread that has its task but has not begun it counts as idle in the pool. */
	private final AtomicInteger tasks = new AtomicInteger();

	public AppHost() {
		try {
			data = Files.createTempDirectory("backend-data").toFile();
			copy(BackendServer.defaultDataDir().toPath(), data.toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Changes one key of one JSON file of this run's data (before or during the run). */
	public AppHost set(String file, String key, Object value) {
		try {
			Path p = new File(data, file).toPath();
			JSONObject o = new JSONObject(new String(Files.readAllBytes(p), "UTF-8"));
			o.put(key, value);
			Files.write(p, o.toString(2).getBytes("UTF-8"));
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject read(String file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(data, file).toPath()), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public AppHost startBackend() {
		try {
			server = BackendServer.start(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	public void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** Starts the app the way the launcher does, and lets it run until it rests. */
	public Activity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName("pkg.gappdroid9017", InitializingActivity.class.getName());
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					r.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		launch(launch);
		return settle();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Idles the main looper, waits for background tasks, and follows the app until nothing moves. */
	public Activity settle() {
		long deadline = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || tasks.get() > 0) {
				busy = true;
				sleep(5);
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				launch(next);
				busy = true;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				runService(service);
				busy = true;
			}
			if (popFinished()) busy = true;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) busy = true;
			quiet = busy ? 0 : quiet + 1;
			if (!busy) sleep(5);
		}
		return current();
	}

	private void launch(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null) c = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		Class<? extends Activity> cls = null;
		try {
			if (c != null && c.getPackageName().equals("pkg.gappdroid9017")) {
				cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
			}
		} catch (ClassNotFoundException e) {
			cls = null;
		}
		if (cls == null) {
			external.add(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i) destroy(stack.remove(stack.size() - 1));
					break;
				}
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) below.pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		controller.setup();
		if (below != null && !below.get().isFinishing()) below.stop();
	}

	private boolean popFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				boolean top = i == stack.size() - 1;
				destroy(stack.remove(i));
				changed = true;
				if (top && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
		return changed;
	}

	private static void destroy(ActivityController<? extends Activity> c) {
		try {
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			// already paused or stopped
			c.destroy();
		}
	}

	private void runService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The device's back key on the current screen. */
	public Activity back() {
		// As the device sends it: the key goes to the activity's onKeyDown / onKeyUp.
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return settle();
	}

	public Activity click(int viewId) {
		View v = current().findViewById(viewId);
		if (v == null) throw new AssertionError("no view " + viewId + " on " + current());
		v.performClick();
		return settle();
	}

	public Activity menu(int itemId) {
		shadowOf(current()).clickMenuItem(itemId);
		return settle();
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts the screen shows: the current activity's, then those of an open dialog. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (current() != null) texts(current().getWindow().getDecorView(), sb);
		if (dialog() != null) texts(dialog().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	public static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else Files.copy(p, t);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Picks an outlet in the start's outlet dialog and presses its button. */
	public Activity chooseOutlet(int index) {
		android.app.AlertDialog d = (android.app.AlertDialog) dialog();
		d.getListView().performItemClick(null, index, index);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		return settle();
	}

	/** A call to the backend as another device makes it: appid, then the given (name, value) pairs. */
	public JSONObject post(String action, String... fields) throws Exception {
		StringBuilder body = new StringBuilder("appid=17");
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://backend.host.example/index.php?r=appJSON/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (java.io.InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** One JSON list file of this run's data (users.json, nuls.json...); a missing file is an empty list. */
	public JSONArray readArray(String file) {
		try {
			File f = new File(data, file);
			return f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : new JSONArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
