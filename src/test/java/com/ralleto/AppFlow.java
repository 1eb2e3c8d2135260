/*
 * Starts the app's activities under Robolectric, drains the main looper, and reads back what a
 * screen shows as texts or as a PNG image. A test usually calls launcherIntent, then open, then
 * follow to reach the screen the launcher forwards to. open and await both call idle, so work that
 * other threads posted to the main looper runs before results are checked. saveView appends one
 * entry to each of the application's five My View lists, so that index i means the same view in
 * all of them, and then saves each list.
 */
package com.ralleto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.platform.android.NuApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the app as Android would under Robolectric: the launcher intent, the activities it
 * starts, and the pictures and texts of a screen.
 */
public final class AppFlow {

	/**
	 * Only static helpers, so no instance is ever made.
	 */
	private AppFlow() {
	}

	/** The manifest's MAIN/LAUNCHER intent of this package. */
	public static Intent launcherIntent() {
		// The package manager resolves the launcher, so tests follow whatever activity the
		// manifest declares rather than a fixed class.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (intent == null) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		return intent;
	}

	/** Starts the activity of an intent and runs it to resumed and visible. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			// The class is loaded by the name in the intent's component, so the intent must be
			// explicit; an intent with no component throws a NullPointerException here.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, post-create, resume and visible in that order, as Android
			// does for a new activity.
			ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the next activity that {@code from} started, null when none. */
	public static <T extends Activity> T follow(Activity from) {
		// Robolectric records startActivity calls instead of launching them; this removes the next
		// recorded intent, so a second call moves on to the one after it, or returns null.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : AppFlow.<T>open(next);
	}

	/** Adds a My View and saves it as the app saves views: user admin on each camera and server, layout 5. */
	public static void saveView(NuApplication app, MyViewServerInfo view, List<String> cameraNames) {
		app.myViewServerInfoList.add(view);
		app.myViewCameraNameList.add(new ArrayList<String>(cameraNames));
		// One user name per camera, for example three camera names give three "admin" entries; the
		// next line gives one per server id of the view.
		app.myViewUserNameOfServerList.add(new ArrayList<String>(Collections.nCopies(cameraNames.size(), "admin")));
		app.myViewUserNameOfManageServerList.add(new ArrayList<String>(Collections.nCopies(view.getServerIdList().size(), "admin")));
		app.myViewDefaultLayoutList.add("5");
		// Each list is persisted by its own call, so all five run to keep the saved copies in
		// step.
		app.saveMyViewConfig();
		app.saveMyViewCameraNameConfig();
		app.saveMyViewUserNameOfServerConfig();
		app.saveMyViewUserNameOfManageServerConfig();
		app.saveMyViewDefaultLayoutCfg();
	}

	/** Runs what is posted to the main looper, also from background threads, for a while. */
	public static void idle() {
		// Runs only the tasks queued at this moment; tasks that other threads post later need
		// another call, which is why await calls it on every round.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to ten seconds for a condition that background threads make true. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep make the ten seconds; the condition is checked after each
		// drain, and a timeout returns false rather than throwing, so callers wrap the call in
		// assertTrue.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The visible texts of a view tree, in drawing order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is not VISIBLE is skipped along with its whole subtree, so an INVISIBLE or
		// GONE container hides its children's texts too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out; buttons and other TextView subclasses count because the test
		// is instanceof.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited depth first in index order, which is the default drawing order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file under target/. */
	public static File png(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// A window that has not been laid out has zero size, so 480 by 800 is used instead to
		// still get a picture.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Closing in finally releases the file even when compress throws.
			out.close();
		}
		return file;
	}
}
