/*
 * Follows the launch chain one activity at a time: it resolves the launcher intent, creates that
 * activity, and carries it through start, resume and visible only if it did not finish during
 * create. After each step it runs pending main-looper work, prints the window's shown texts, draws
 * live windows to PNG files, and takes the next intent the app started as the following step. The
 * loop ends when no activity was started or after five steps.
 */
package net.telritix.news.mobile.android.rss.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the launcher activity by its MAIN/LAUNCHER intent, then each
 * activity it starts, in turn. Prints each screen's visible texts and writes a PNG of its window
 * under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission grant and a memory class of 64 are set on the application before any
		// activity is built, since a start-up step may read them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setMemoryClass(64);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Bounded at five steps so a chain of activities that keep starting one another still
		// ends.
		for (int step = 1; intent != null && step <= 5; step++) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			// Made explicit with the resolved class so the activity is built from the same intent
			// the app would receive.
			intent.setClassName(app, info.activityInfo.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).create();
			Activity activity = controller.get();
			// An activity that finished itself in onCreate is not resumed, but its window texts
			// are still printed.
			if (!activity.isFinishing()) {
				controller.start().postCreate(null).resume().visible();
			}
			// Runs the main-looper work posted during start-up so printed texts and the screenshot
			// reflect it.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			System.out.println("== " + step + ": " + info.activityInfo.name + (activity.isFinishing() ? " (finished itself)" : ""));
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			if (!activity.isFinishing()) {
				writePng(root, new File("target/start-" + step + ".png"));
			}
			// Takes the next intent from the queue of activities the app started; null ends the
			// loop.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void printTexts(View view) {
		// Only shown, non-empty TextViews are printed; children of every ViewGroup are walked
		// depth first.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void writePng(View root, File file) throws Exception {
		// A window not laid out has zero size, and a bitmap cannot be created with zero width or
		// height, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  screenshot: " + file);
	}
}
