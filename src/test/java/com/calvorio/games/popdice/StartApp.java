/*
 * Runs the app's launch path in Robolectric and prints the resulting view tree, one line per view
 * with its class, size, text, image and background, indented two spaces per level. The launcher
 * activity is found from the manifest with the launcher intent, loaded by class name and built
 * with that intent; the main looper is then drained so pending posted work finishes before
 * printing.
 */
package com.calvorio.games.popdice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the launcher activity from the manifest, as Android does, and
 * prints what the home screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if no launcher activity resolves.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The cast is unchecked, so nothing here confirms that the named class extends Activity.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + info.activityInfo.name);
		// Printing starts at android.R.id.content, so the window decor around the layout is left
		// out.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
		line.append(" ").append(view.getWidth()).append("x").append(view.getHeight());
		if (view instanceof TextView) {
			line.append(" text=\"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ImageView) {
			line.append(" image=").append(describe(((ImageView) view).getDrawable()));
		}
		if (view.getBackground() != null) {
			line.append(" background=").append(describe(view.getBackground()));
		}
		System.out.println(line);
		// Children are visited in index order, each one level deeper with two more spaces of
		// indent.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String describe(Drawable drawable) {
		// A BitmapDrawable without a bitmap falls through to its class name, and a null drawable
		// prints none.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return "bitmap " + ((BitmapDrawable) drawable).getBitmap().getWidth() + "x"
					+ ((BitmapDrawable) drawable).getBitmap().getHeight();
		}
		return drawable == null ? "none" : drawable.getClass().getSimpleName();
	}
}
