package com.calvorio.games.popdice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bulletphysics.dynamics.DynamicsWorld;
import com.calvorio.games.popdice.physics.impl.JBPhysicsManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts screens as the app starts them and ends them after each test, so no GL stand-in thread
 * outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@After
	public void endScreens() {
		for (ActivityController<? extends Activity> controller : started) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/**
	 * Gives the device an accelerometer, as the games and the settings look one up.
	 */
	protected static void addAccelerometer() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Starts the activity that the intent names and waits until a game's dice table is set up.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return start(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected <T extends Activity> T start(ActivityController<T> controller) {
		started.add(controller);
		waitFor("the loading dialog to close", () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof ProgressDialog && dialog.isShowing()) {
					return false;
				}
			}
			return true;
		});
		return controller.get();
	}

	/**
	 * Ends the activity, saving its state, and starts it again from that state.
	 */
	protected <T extends Activity> T recreate(T activity) {
		Bundle state = new Bundle();
		controllerOf(activity).pause().saveInstanceState(state).stop().destroy();
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) activity.getClass();
		return start(Robolectric.buildActivity(type, activity.getIntent()).setup(state));
	}

	/**
	 * Pauses the activity and resumes it, as leaving for another screen and coming back does. A
	 * game keeps the screen on only while it is shown.
	 */
	protected <T extends Activity> void pauseAndResume(T activity) {
		ActivityController<T> controller = controllerOf(activity).pause();
		assertFalse("the screen is kept on while paused", ShadowPowerManager.getLatestWakeLock().isHeld());
		start(controller.resume());
		assertTrue("the screen may turn off while playing", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> controllerOf(T activity) {
		for (ActivityController<? extends Activity> controller : started) {
			if (controller.get() == activity) {
				return (ActivityController<T>) controller;
			}
		}
		throw new AssertionError("not started here");
	}

	protected static Intent nextStarted(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity was started", intent != null);
		return intent;
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The page that the latest dialog shows in its WebView.
	 */
	protected static String dialogPage() {
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		return shadowOf(page).getLastLoadData().data;
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static <V extends View> V find(Activity activity, Class<V> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Reports a finished roll as the dice table does, to the handler that the game gave it.
	 */
	protected static void reportRoll(Activity game, int... result) {
		ReflectionHelpers.callInstanceMethod(find(game, DiceGameSurfaceView.class).mRenderer, "sendRollEndMessage",
				ClassParameter.from(int[].class, result));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The gravity of the physics world that the dice table steps.
	 */
	protected static Vector3f gravity() {
		Vector3f out = new Vector3f();
		((DynamicsWorld) field(null, JBPhysicsManager.class, "dynamicWorld")).getGravity(out);
		return out;
	}

	protected static Object field(Object owner, String name) {
		return field(owner, owner.getClass(), name);
	}

	protected static Object field(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
