package com.talrivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import com.talrivan.activity.Login;
import com.talrivan.activity.MultiPurposeTab;
import com.talrivan.service.IMService;

import backend.Backend;

/**
 * The host's part that Robolectric does not do: starts the backend replacement, creates IMService
 * when the app starts it and hands its binder to a bind, then launches the launcher activity.
 * Its shadows (robolectric.properties) give back the platform's own TabHost and TabActivity and run
 * the activities of a LocalActivityManager, which Robolectric leaves empty.
 */
public class Host {

	public static Backend backend;

	public static ActivityController<Login> start() throws Exception {
		if (backend == null) {
			backend = Backend.start(0);
		}
		backend.setAsProxy();
		// a phone's external storage is mounted (Robolectric leaves it removed)
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// the native graphics set up their JNI constants on the first file decode, which aborts on a
		// worker thread (the image loader's): one small decode on the main thread does it first
		java.io.File png = java.io.File.createTempFile("host", ".png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		android.graphics.BitmapFactory.decodeFile(png.getPath());
		png.delete();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null) {
			started = new Intent(app, IMService.class);
		}
		IMService service = Robolectric.buildService(IMService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), service.onBind(started));
		app.registerActivityLifecycleCallbacks(new TopActivity());
		return Robolectric.buildActivity(Login.class).setup();
	}

	/** Android's running task: its top is the screen last resumed (not one embedded in a tab or group). */
	static class TopActivity implements Application.ActivityLifecycleCallbacks {
		private final java.util.List<Activity> resumed = new java.util.ArrayList<>();

		private void report(Activity a) {
			android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
			task.topActivity = a == null ? null : a.getComponentName();
			shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
					.setTasks(a == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(task));
		}

		@Override
		public void onActivityResumed(Activity a) {
			if (a.getParent() == null) {
				resumed.remove(a);
				resumed.add(a);
				report(a);
			}
		}

		@Override
		public void onActivityPaused(Activity a) {
			if (resumed.remove(a)) {
				report(resumed.isEmpty() ? null : resumed.get(resumed.size() - 1));
			}
		}

		@Override
		public void onActivityCreated(Activity a, android.os.Bundle b) {
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
		}
	}

	/** What another member's app sends: a form post to im.do through the same proxy; returns the reply. */
	public static String otherApp(String form) throws java.io.IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://www.im-service.example/im.do").openConnection();
		c.setDoOutput(true);
		try (java.io.OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Signs up another member through the server, as that member's app would. */
	public static void otherMember(String name) throws java.io.IOException {
		otherApp("action=signUpUser&username=" + name + "&password=secret1&email=" + name + "@mail.example&sex=Male"
				+ "&birthDay=1&birthMonth=1&birthYear=1980&country=USA");
	}

	/**
	 * Starts the app, signs the user up as SignUp does (unless the server knows the name), logs in
	 * through the Login screen and opens the tab screen that the login starts.
	 */
	public static MultiPurposeTab login(String name, String password) throws Exception {
		ActivityController<Login> login = start();
		waitFor(() -> Init.imService != null, 30000);
		Init.imService.signUpUser(name, password, name + "@mail.example", "Female", 1, 2, 1990, "USA", "", false, "", "", "");
		Login screen = login.get();
		((android.widget.EditText) screen.findViewById(R.id.login_username)).setText(name);
		((android.widget.EditText) screen.findViewById(R.id.login_password)).setText(password);
		screen.findViewById(R.id.login_button).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 30000);
		Intent tabs = shadowOf(screen).getNextStartedActivity();
		return Robolectric.buildActivity(MultiPurposeTab.class, tabs).setup().get();
	}

	/**
	 * Waits for the activity of the given class to be started and returns its intent; other starts
	 * on the way (such as the preload bringing the tab screen to the front) are passed over.
	 */
	public static Intent started(Class<?> cls, long millis) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}, millis);
		return found[0];
	}

	/** Runs the main looper, its clock going with the time that passes, until the condition holds or the time is up. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Android's /data, below which the app's own folder is data/com.talrivan (the app names its database
	 * folder so): a folder whose data/com.talrivan leads to the folder Robolectric gives the app.
	 */
	@Implements(android.os.Environment.class)
	public static class DataDirectory extends org.robolectric.shadows.ShadowEnvironment {

		@Implementation
		protected static java.io.File getDataDirectory() throws java.io.IOException {
			String appDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
			java.io.File root = new java.io.File(appDir + "-root");
			java.io.File app = new java.io.File(root, "data/" + RuntimeEnvironment.getApplication().getPackageName());
			if (!java.nio.file.Files.exists(app.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
				app.getParentFile().mkdirs();
				java.nio.file.Files.createSymbolicLink(app.toPath(), new java.io.File(appDir).toPath());
			}
			return root;
		}
	}

	/** Android's TabHost and TabSpec as they are, in place of Robolectric's empty ones. */
	@Implements(TabHost.class)
	public static class Tabs extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecs {
	}

	@Implements(TabActivity.class)
	public static class TabActivities extends ShadowActivityGroup {
	}

	/** Creates and resumes the embedded activities of tabs and activity groups, as Android does. */
	@Implements(LocalActivityManager.class)
	public static class LocalActivities {

		@RealObject
		LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = activities.get(id);
			String cls = intent.getComponent().getClassName();
			if (c != null && (!c.get().getClass().getName().equals(cls) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				c.pause().stop().destroy();
				c = null;
			}
			if (c == null) {
				c = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).create();
				shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				c.start().postCreate(null).resume();
				activities.put(id, c);
			}
			current = c.get();
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = activities.get(id);
			return c == null ? null : c.get();
		}
	}
}
