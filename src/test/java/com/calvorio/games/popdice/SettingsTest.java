/*
 * Checks the dice settings screen reached from the third home icon: each control writes its own
 * preference key, a free-roll game started afterwards follows the tilt mode, and calibration
 * stores an accelerometer offset that changes later readings. Controls are found by child index
 * under the radio group's parent, so the layout order described on the controls helper is an
 * invariant both tests depend on. Sensor readings are sent through Robolectric's shadow sensor
 * manager and their effect is read as the physics gravity vector.
 */
package com.calvorio.games.popdice;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.calvorio.games.popdice.games.FreeRoller;
import com.calvorio.games.popdice.games.GameSelector;

import javax.vecmath.Vector3f;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	private DiceSettings openSettings() {
		GameSelector home = Robolectric.buildActivity(GameSelector.class).setup().get();
		GridView icons = find(home, GridView.class);
		// Position 2 is the settings icon in the home screen order.
		icons.performItemClick(icons.getChildAt(2), 2, 0);
		return start(nextStarted(home));
	}

	/**
	 * The controls in the order the screen shows them: the tilt modes, two check boxes, four
	 * sliders (each after its label) and the calibrate button.
	 */
	private static LinearLayout controls(DiceSettings settings) {
		// Children 3, 5, 7 and 9 are labels, so the sliders sit at 4, 6, 8 and 10 and the
		// calibrate button at 11.
		return (LinearLayout) find(settings, RadioGroup.class).getParent();
	}

	@Test
	public void eachControlStoresItsKeyAndAResumedGameAppliesIt() {
		DiceSettings settings = openSettings();
		LinearLayout controls = controls(settings);
		RadioGroup tilt = (RadioGroup) controls.getChildAt(0);
		// Opens with the games' defaults.
		assertEquals(DiceRenderer.ACC_AFTER_ROLL, tilt.getCheckedRadioButtonId());
		assertTrue(((CheckBox) controls.getChildAt(1)).isChecked());
		assertFalse(((CheckBox) controls.getChildAt(2)).isChecked());
		// The popper strength slider shows one less than its stored value: the default 5 appears
		// as progress 4.
		assertEquals(5 - 1, ((SeekBar) controls.getChildAt(10)).getProgress());

		// Each change is written at once, so the preferences can be read without leaving the
		// screen.
		tilt.check(DiceRenderer.ACC_NEVER);
		((CheckBox) controls.getChildAt(1)).performClick();
		((CheckBox) controls.getChildAt(2)).performClick();
		((SeekBar) controls.getChildAt(4)).setProgress(10);
		((SeekBar) controls.getChildAt(6)).setProgress(0);
		((SeekBar) controls.getChildAt(8)).setProgress(3);
		((SeekBar) controls.getChildAt(10)).setProgress(0);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
		// The tilt mode is stored as a string, while the sliders are stored as ints.
		assertEquals("3", preferences.getString("accEnablement", null));
		assertFalse(preferences.getBoolean("cameraEffectivity", true));
		assertTrue(preferences.getBoolean("popperEffectivity", false));
		assertEquals(10, preferences.getInt("simGranularity", -1));
		assertEquals(0, preferences.getInt("tiltSensitivity", -1));
		assertEquals(3, preferences.getInt("motionBlur", -1));
		// Progress 0 on the last slider stores 1, the same shift of one as its default; the other
		// sliders store their progress unchanged.
		assertEquals(1, preferences.getInt("popperStrength", -1));

		// Tilt "never": samples leave the gravity as it is.
		addAccelerometer();
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		SensorManager sensors = (SensorManager) roller.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Five tilted samples 40 ms apart give the game time to act on them; with tilt set to
		// never, gravity stays 9.81 straight down along -y.
		for (int i = 0; i < 5; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -4f, 2f, 9f }).build());
			sleep(40);
		}
		Vector3f g = gravity();
		assertEquals(0f, g.x, 0f);
		assertEquals(-9.81f, g.y, 0.001f);
		assertEquals(0f, g.z, 0f);
	}

	@Test
	public void calibrationMakesTheFlatReadingPullStraightDownAndNeedsAReading() {
		DiceSettings settings = openSettings();
		Button calibrate = (Button) controls(settings).getChildAt(11);
		calibrate.performClick();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
		// Without a sensor there is no reading, so nothing is stored and a toast says so.
		assertFalse(preferences.contains("accX"));
		assertEquals("No accelerometer reading: nothing was calibrated.", ShadowToast.getTextOfLatestToast());

		addAccelerometer();
		// A new settings screen is opened so it registers with the sensor just added.
		settings = openSettings();
		SensorManager sensors = (SensorManager) settings.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.3f, -0.2f, 9.7f }).build());
		((Button) controls(settings).getChildAt(11)).performClick();
		// The stored offset is the reading minus an ideal flat reading (0, 0, g): 0.3, -0.2 and
		// 9.7 - 9.80665. It is read through the default preferences fetched from the first
		// settings screen.
		assertEquals(0.3f, preferences.getFloat("accX", 0), 0f);
		assertEquals(-0.2f, preferences.getFloat("accY", 0), 0f);
		assertEquals(9.7f - SensorManager.GRAVITY_EARTH, preferences.getFloat("accZ", 0), 0.0001f);

		// The same flat reading in a game pulls the dice straight down, as an ideal flat one does
		// uncalibrated (default sensitivity 5 gives a factor of 1.75).
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		sensors = (SensorManager) roller.getSystemService(Context.SENSOR_SERVICE);
		// Minus the offset this sample is (0, 0, g); the phone's z axis maps to the world's -y, so
		// only g.y changes.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.3f, -0.2f, 9.7f }).build());
		// -9.81 is the starting gravity, so any other y shows the sample has been applied.
		waitFor("the calibrated sample to apply", () -> gravity().y != -9.81f);
		Vector3f g = gravity();
		assertEquals(0f, g.x, 0.001f);
		assertEquals(-SensorManager.GRAVITY_EARTH * 1.75f, g.y, 0.01f);
		assertEquals(0f, g.z, 0.001f);
	}
}
