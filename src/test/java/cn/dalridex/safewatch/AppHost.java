package cn.dalridex.safewatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import cn.dalridex.safewatch.activity.LoginActivity;
import cn.dalridex.safewatch.activity.MainActivity;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.CleanableThread;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.fragment.EventBus;
import cn.dalridex.safewatch.service.PopMessageService;
import com.amap.api.location.LocationManagerProxy;
import stubs.server.WatchServer;

/**
 * Plays Android's part for the app under Robolectric: starts the manifest's launcher activity,
 * starts each activity the app asks for and runs the main looper's clock.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The previous test's host, kept so its screens can be closed.
	 */
	private static AppHost last;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** running services by class name */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared by all services, so every startCommand gets a new, increasing id.
	 */
	private int startId;
	/** Activities started with startActivityForResult: the started one -> who asked, with the Intent it started. */
	private final Map<Activity, Request> requests = new HashMap<>();

	private record Request(Activity requester, Intent intent) {
	}

	public final WatchServer server;

	/**
	 * A new process: the server stand-in runs with its seed data, and nothing of an earlier run is
	 * left in the app's memory.
	 */
	public AppHost() {
		// the earlier test's screens close, which stops their timers
		if (last != null) {
			for (ActivityController<? extends Activity> c : last.stack) {
				try {
					// Throws if the test already closed that screen.
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
					// already closed
				}
			}
		}
		last = this;
		// an earlier test's push loop ends: its flag goes off and the reset closes its connection
		PopMessageService.isRunning = false;
		server = WatchServer.start();
		server.reset();
		// Comes after the flag and the reset that let the push loop end; otherwise the join waits
		// out its full time.
		joinAppThreads();
		// listeners of an earlier test's screens
		((SparseArray<?>) ReflectionHelpers.getField(EventBus.getInstance(), "listeners")).clear();
		ManbuApplication.activityList.clear();
		ManbuConfig.curUser = null;
		ManbuConfig.CurDevice = null;
		WebServiceClient.cookieStore = null;
		// the AMap location manager of an earlier test's application
		ReflectionHelpers.setStaticField(LocationManagerProxy.class, "instance", null);
	}

	/** Waits for the app's request threads (and push loop) left by an earlier test. */
	private static void joinAppThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof CleanableThread) {
				try {
					// Waits up to 10 s per thread; a thread still running after that is left
					// behind.
					t.join(10000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Starts the launcher activity, as the home screen would. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// The intent needs an explicit component. follow skips intents without one.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity top = current();
			// a singleTop activity in front gets the intent in onNewIntent
			if (top != null && top.getClass() == cls && app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				stackController(top).newIntent(intent);
				follow();
				return top;
			}
			// The new activity is fully set up before the one below is paused and stopped. A
			// finishing top is left for follow to destroy.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			if (top != null && !top.isFinishing()) {
				stackController(top).pause().stop();
			}
			stack.add(controller);
			follow();
			return controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the services the app started (onCreate once, then onStartCommand) and stops those it stopped. */
	@SuppressWarnings("unchecked")
	private void followServices() {
		Intent intent;
		// Every start calls onStartCommand; onCreate runs only while the class has no running
		// controller.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// Stopping a service not started here is ignored.
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
	}

	/** The running service of that class, or null. */
	public <S extends Service> S service(Class<S> cls) {
		ServiceController<? extends Service> service = services.get(cls.getName());
		return service == null ? null : cls.cast(service.get());
	}

	private ActivityController<? extends Activity> stackController(Activity activity) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == activity) {
				return c;
			}
		}
		return null;
	}

	/** The activity in front: the newest one that is not finishing. */
	public Activity current() {
		// Finishing activities stay on the stack until follow removes them, so they are skipped
		// here.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i).get();
			}
		}
		return null;
	}

	/** Starts what the app asked for and closes what it finished, until nothing is left to do. */
	public void follow() {
		// Posted work runs first, so the finishes and starts it causes are seen below.
		shadowOf(Looper.getMainLooper()).idle();
		followServices();
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			Activity a = c.get();
			if (a.isFinishing() && stack.contains(c)) {
				stack.remove(c);
				// Taken after removal, so this is the activity that comes to the front.
				Activity below = current();
				c.pause().stop().destroy();
				Request request = requests.remove(a);
				// The result goes only to a requester still alive, with the code and data the
				// finished activity set.
				if (request != null && !request.requester.isFinishing()) {
					shadowOf(request.requester).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				if (below != null) {
					// Resumed after the result is delivered, as Android runs onActivityResult
					// before onResume.
					stackController(below).restart().start().resume();
				}
			}
		}
		// One started activity per call; start calls follow again, which takes the next one.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			Activity requester = current();
			ShadowActivity.IntentForResult forResult = requester == null ? null : shadowOf(requester).getNextStartedActivityForResult();
			Activity started = start(next);
			// Compared by identity, so a plain startActivity is not matched to another request. A
			// negative request code expects no result.
			if (forResult != null && forResult.intent == next && forResult.requestCode >= 0) {
				requests.put(started, new Request(requester, next));
			}
		}
	}

	/** Lets time pass on the main looper, following the app as it moves between screens. */
	public void runFor(long millis) {
		// Steps of 100 ms with a follow after each: runFor(250) idles 100, 100 and then 50 ms.
		long step = 100;
		for (long t = 0; t < millis; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - t)));
			follow();
		}
	}

	/** Logs in with the stand-in's account through the login screen, as a user would, and waits for MainActivity. */
	public MainActivity logIn() {
		// Granted before the login screen is created.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity login = start(new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.account_edit)).setText(WatchServer.LOGIN_NAME);
		((EditText) login.findViewById(R.id.password_edit)).setText(WatchServer.PASSWORD);
		login.findViewById(R.id.radio_login).performClick();
		waitFor(() -> current() instanceof MainActivity);
		return (MainActivity) current();
	}

	/** Lets time pass until the app has done what the condition waits for (work on other threads too). */
	public void waitFor(BooleanSupplier done) {
		// Wall-clock time, because the app's request threads run in real time. Each round gives
		// the looper 20 ms and the threads 20 ms.
		long end = System.currentTimeMillis() + 30000; // beyond the app's 15 s refresh
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			runFor(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A finger tap at x, y of the view (down, then up 50 ms later). */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are relative to the view; both events share the down time.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Writes what the screen in front shows to target/screens/name.png. */
	public File screenshot(String name) {
		Activity activity = current();
		View root = activity.getWindow().getDecorView();
		// Before layout the decor view measures 0, so 480×800 is used instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
