/*
 * Builds a scrolling column of controls in code, one per preference, followed by a calibrate
 * button. Each control is first set from the stored value and only afterwards given its listener,
 * so showing the screen writes nothing. The accelerometer is listened to only between onResume and
 * onPause, and each sample just replaces the latest reading that calibrate uses.
 */
package com.calvorio.games.popdice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the preferences that the games read when they resume. Each control stores its key at once,
 * in the type the games read it.
 */
public class DiceSettings extends Activity implements SensorEventListener {

	/**
	 * The order here fixes each mode's id and stored value.
	 */
	private static final String[] TILT_MODES = { "Tilt always", "Tilt only after a roll", "Tilt never" };

	private SharedPreferences mPreferences;
	private LinearLayout mLayout;
	private SensorManager mSensorManager;
	private Sensor mAccSensor;
	/**
	 * The accelerometer's latest reading, or null until one comes in.
	 */
	private float[] mLastReading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mLayout = new LinearLayout(this);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setPadding(20, 20, 20, 20);

		// Tilt mode: the radio button ids are the stored values "1", "2" and "3".
		RadioGroup tiltGroup = new RadioGroup(this);
		for (int i = 0; i < TILT_MODES.length; i++) {
			RadioButton button = new RadioButton(this);
			// Ids count up from DiceRenderer.ACC_ALWAYS, so this array's order must match the
			// renderer's tilt constants.
			button.setId(DiceRenderer.ACC_ALWAYS + i);
			button.setText(TILT_MODES[i]);
			tiltGroup.addView(button);
		}
		// The mode is stored as a String and parsed here, so a stored value that is not a number
		// throws; the default "2" checks the second button.
		tiltGroup.check(Integer.parseInt(mPreferences.getString("accEnablement", "2")));
		tiltGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mPreferences.edit().putString("accEnablement", String.valueOf(checkedId)).commit();
			}
		});
		mLayout.addView(tiltGroup);

		addCheckBox("Camera pan on tilt", "cameraEffectivity", true);
		addCheckBox("Popper waits until the roll ends", "popperEffectivity", false);
		addSlider("Simulation granularity", "simGranularity", 0, 10, 5);
		addSlider("Tilt sensitivity", "tiltSensitivity", 0, 10, 5);
		addSlider("Motion blur", "motionBlur", 0, 3, 1);
		addSlider("Popper strength", "popperStrength", 1, 10, 5);

		Button calibrate = new Button(this);
		calibrate.setText("Calibrate (hold the device flat)");
		calibrate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calibrate();
			}
		});
		mLayout.addView(calibrate);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(mLayout);
		setContentView(scroll);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without an accelerometer nothing is registered, mLastReading stays null and calibrate
		// only shows its toast.
		if (mAccSensor != null) {
			mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No samples arrive while another screen is shown; mLastReading keeps the one from before
		// the pause.
		mSensorManager.unregisterListener(this);
	}

	private void addCheckBox(String label, final String key, boolean defaultValue) {
		CheckBox box = new CheckBox(this);
		box.setText(label);
		// Checked before the listener is attached, so restoring the value does not commit it
		// again.
		box.setChecked(mPreferences.getBoolean(key, defaultValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPreferences.edit().putBoolean(key, isChecked).commit();
			}
		});
		mLayout.addView(box);
	}

	/**
	 * A SeekBar from 0 stands for min..max; the label shows the stored value.
	 */
	private void addSlider(final String label, final String key, final int min, int max, int defaultValue) {
		final TextView text = new TextView(this);
		int value = mPreferences.getInt(key, defaultValue);
		text.setText(label + ": " + value);
		SeekBar bar = new SeekBar(this);
		// The bar runs 0..max-min and min is added back, e.g. popper strength 1..10 with default 5
		// gives max 9 and progress 4; progress 9 stores 10.
		bar.setMax(max - min);
		bar.setProgress(value - min);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Commits on every progress step of a drag, not only when the finger lifts.
				mPreferences.edit().putInt(key, progress + min).commit();
				text.setText(label + ": " + (progress + min));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		mLayout.addView(text);
		mLayout.addView(bar);
	}

	/**
	 * Stores how the flat reading differs from an ideal flat one, (0, 0, GRAVITY_EARTH).
	 */
	private void calibrate() {
		// Null until the first sample after this screen is resumed, and for good on a device
		// without an accelerometer.
		if (mLastReading == null) {
			Toast.makeText(this, "No accelerometer reading: nothing was calibrated.", Toast.LENGTH_SHORT).show();
			return;
		}
		// The X and Y readings are stored as they are and gravity is taken off Z; a flat reading
		// of (0.1, -0.2, 9.9) stores 0.1, -0.2 and about 0.093.
		mPreferences.edit().putFloat("accX", mLastReading[0]).putFloat("accY", mLastReading[1])
				.putFloat("accZ", mLastReading[2] - SensorManager.GRAVITY_EARTH).commit();
		Toast.makeText(this, "Calibrated.", Toast.LENGTH_SHORT).show();
	}

	public void onSensorChanged(SensorEvent event) {
		// Copies the values so the stored reading belongs to this sample alone.
		mLastReading = event.values.clone();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
