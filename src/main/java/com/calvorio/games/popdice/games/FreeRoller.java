package com.calvorio.games.popdice.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvorio.games.popdice.DiceGameSurfaceView;
import com.calvorio.games.popdice.DiceSettings;
import com.calvorio.games.popdice.R;
import com.calvorio.games.popdice.dice.DiceCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Free rolling of one to six dice. The length of collection is the current die count, and each
 * entry is the kind shown in that slot.
 */
public class FreeRoller extends Activity implements SelectedDiceClickListener {

	private static final int MAX_NUMBER_OF_DICE = 6;

	private DiceGameSurfaceView diceView;
	private SelectedDiceView selectView;
	private DiceCollection[]   collection;
	private boolean rolling;

	// Sensor manager and accelerometer feeding the dice view.
	private static SensorManager sensorManager;
	/**
	 * Stays null when the device lists no accelerometer.
	 */
	private static Sensor accSensor;

	// Helps prevent screen from locking up when the game is in use.
	private static PowerManager.WakeLock wakeLock; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Remove the notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Setup a dice collection array with six entries all initialized to
		// the standard white dice.
		initializeDiceCollection(savedInstanceState);

		// Keep the activity in portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Need to create holding view to place both dice surface view and games bar.
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		rl.setLayoutParams(params);

		// Create GL surfaceview and place it into the layout
		diceView = new DiceGameSurfaceView(this, new RollHandler(), null);
		RelativeLayout.LayoutParams glSurfaceParms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		diceView.setLayoutParams(glSurfaceParms);

		// Create selected die view and place it above GL surfaceview.
		int widthPixels = getPortraitWidth();
		// The selected-dice view is taken as 460 px wide and centred with equal margins, e.g. 480
		// px gives 10. Narrower screens give a negative margin.
		int leftMargin = (widthPixels - 460) / 2;
		selectView = new SelectedDiceView(this);
		RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		selectParams.setMargins(leftMargin, 10, leftMargin, 0);
		selectView.setLayoutParams(selectParams);
		selectView.setSelectedDiceClickListener(this);

		// Initialize select die view with saved rolls and selected dice if the
		// activity is being restored from saved instance state.
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			selectView.setSelectedDice(savedInstanceState.getIntArray("selectedDice"));
			selectView.setRolls(savedInstanceState.getIntArray("diceRolls"));
		} else {
			selectView.setSelectedDice(new int[6]);
			// -1 marks a slot with no roll yet. The selection message only picks slots whose roll
			// is above -1.
			selectView.setRolls(new int[]{-1, -1, -1, -1, -1, -1});
		}

		// Create button bar and place it at the bottom of the layout
		ButtonBar buttonBar = new ButtonBar(this);
		RelativeLayout.LayoutParams btParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btParams.setMargins(0, 0, 0, 10);
		btParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonBar.setLayoutParams(btParams);

		rl.addView(diceView);
		rl.addView(selectView);
		rl.addView(buttonBar);

		// Activity now has content.
		this.setContentView(rl);

		//INITIALISE A NEW SENSOR MANAGER
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		//GET A LIST OF AVAILABLE ACCELEROMETERS.
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		//IF SOME ACCELEROMETERS EXISTED, STORE THE FIRST ONE IN THE SENSOR OBJECT.
		if (sensors.size() > 0) {

			accSensor = sensors.get(0);

		} //END OF SENSOR SIZE > 0

		// Prevent screen from dimming or locking up.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Held from onResume to onPause, so the screen stays on only while the game is shown.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
	}

	/** 
	 * Returns the screen width as though the screen was held in
	 * portrait orientation, i.e. the smaller of width and height.
	 * 
	 * @return The screen width in pixels.
	 */
	private int getPortraitWidth() {
		int widthPixels = getWindowManager().getDefaultDisplay().getWidth();
		int heightPixels = getWindowManager().getDefaultDisplay().getHeight();
		// Uses the smaller side, so the margin is the same in either orientation.
		return widthPixels > heightPixels ? heightPixels : widthPixels;
	}

	/** Setup dice collection with six standard white dice or the saved state of
	 *  collection.
	 */
	private void initializeDiceCollection(Bundle savedInstanceState) {
		collection = new DiceCollection[MAX_NUMBER_OF_DICE];
		if (savedInstanceState == null) {
			for (int i = 0; i < MAX_NUMBER_OF_DICE; i++)
				collection[i] = DiceCollection.DIE_STANDARD_WHITE;
		} else {
			// The saved array holds DiceCollection indices. Entries past its length default to
			// white, and entries past six are ignored.
			int[] coll = savedInstanceState.getIntArray("collection");
			for (int i = 0; i < MAX_NUMBER_OF_DICE; i++) {
				if (i < coll.length)
					collection[i] = DiceCollection.getDieByIndex(coll[i]);
				else
					collection[i] = DiceCollection.DIE_STANDARD_WHITE;					
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dice_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultStatus = true; //Unless specified, assumes processed in one of the cases.
		
		switch (item.getItemId()) {

		case R.id.settings:
			Intent intent = new Intent(this, DiceSettings.class);
			startActivity(intent);
			break;
		default:
			resultStatus = super.onOptionsItemSelected(item);
		}

		return resultStatus;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		wakeLock.acquire();

		final ProgressDialog myProgressDialog = ProgressDialog.show(this, "" ,"Loading.  Please wait...", true);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int numDice = preferences.getInt("numDice", 3);
		selectView.setNumDice(numDice);

		// Setup runs on a worker thread while the progress dialog is shown. pickDie is also called
		// from here.
		new Thread() {
			@Override
			public void run() {
				try {
					diceView.onResume();
					// accEnablement is stored as a string. A non-numeric value throws, and the
					// catch below skips the rest of this setup.
					diceView.setAccEnablement(Integer.valueOf(preferences.getString("accEnablement", "2")));
					diceView.setAccCalibrationOffsets(preferences.getFloat("accX", 0.0f), preferences.getFloat("accY", 0.0f), preferences.getFloat("accZ", 0.0f));
					diceView.setCameraPan(preferences.getBoolean("cameraEffectivity", true));
					diceView.setPopperBlocking(preferences.getBoolean("popperEffectivity", false));
					diceView.setSimulationGranularity(preferences.getInt("simGranularity", 5));					
					diceView.setTiltSensitivity(preferences.getInt("tiltSensitivity", 5));					
					diceView.setMotionBlur(preferences.getInt("motionBlur", 1));
					diceView.setPopperStrength(preferences.getInt("popperStrength", 5));

					int numDice = preferences.getInt("numDice", 3);
					// Resizes the collection to the saved count while keeping the kind of each
					// existing slot. New slots are white.
					DiceCollection coll[] = new DiceCollection[numDice];
					for (int i = 0; i < numDice; i++) {
						if (i < collection.length)
							coll[i] = collection[i];
						else
							coll[i] = DiceCollection.DIE_STANDARD_WHITE;
					}
					collection = coll;
					diceView.setDice(collection);

					// Reload face images and pick the dice that were selected before.
					int selected[] = selectView.getSelectedDice();
					for (int i = 0; i < numDice; i++) {
						selectView.setDieImagePrefix(i, collection[i].faceImagePrefix());
						// Removes the previously selected dice again, so they stay out of the next
						// roll after resuming.
						if (i < selected.length && selected[i] != 0)
							pickDie(i);
					}
				} catch (Exception ex) {
					Log.d ("FreeRoller", "Exception encountered during thread execution: " + ex.getMessage());
				}
				// Placed after the catch so the dialog closes even when setup fails.
				myProgressDialog.dismiss();
			}
		}.start(); 


		// Paired with unregisterListener in onPause.
		sensorManager.registerListener(diceView, accSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause()
	{

		super.onPause();
		wakeLock.release();
		diceView.onPause();

		sensorManager.unregisterListener(diceView);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stores getIndexOfDie values, which initializeDiceCollection maps back with
		// getDieByIndex.
		int coll[] = new int[collection.length];
		for (int i = 0; i < collection.length; i++)
			coll[i] = DiceCollection.getIndexOfDie(collection[i]);
		savedInstanceState.putIntArray("collection", coll);
		savedInstanceState.putIntArray("selectedDice", selectView.getSelectedDice());
		savedInstanceState.putIntArray("diceRolls", selectView.getRolls());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Lets the dice view re-detect the device orientation after a
	 * configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		diceView.detectDeviceOrientation(this);
	}

	private void pickDie(int slot) {
		// A picked die is taken out of the dice view so it is held out of rolls. Unpicking puts
		// the same kind back.
		diceView.removeDie(slot);
	}

	private void unpickDie(int slot) {
		diceView.replaceDie(slot, collection[slot]);
	}

	/**
	 * Routine for the display of the "Help" dialog box.
	 */
	public void displayMessageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FreeRoller.this);

		// Create the web view for the display control.
		WebView wview = new WebView(FreeRoller.this);
		wview.setBackgroundColor(Color.BLACK);
		final StringBuilder out = new StringBuilder();
		final InputStream is;
		try {
			is = getAssets().open("free_roll_rules.html");
			char[] buffer = new char[0x10000];
			Reader in = new InputStreamReader(is, "UTF-8");
			int read;
			do {
				// read returns -1 at end of stream, which ends the loop. If the asset cannot be
				// opened, an empty page is shown.
				read = in.read(buffer, 0, buffer.length);
				if (read>0) {
					out.append(buffer, 0, read);
				}
			} while (read>=0);
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		wview.loadData(out.toString(), "text/html", "utf-8");
		builder.setView(wview);

		builder.setPositiveButton("Back", null);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onDiceClick(int position, boolean selected) {
		if (selected)
			pickDie(position);
		else 
			unpickDie(position);
		return true;
	}

	@Override
	public boolean onDiceLongClick(int position, boolean selected) {
		// A long click cycles the kind of die. A selected die is first put back into the view so
		// that the change applies to it.
		DiceCollection newDie = DiceCollection.getNext(collection[position]);
		collection[position] = newDie;
		if (selected)
			unpickDie(position);
		selectView.setDieImagePrefix(position, newDie.faceImagePrefix());
		diceView.changeDie(position, collection[position]);
		return true;
	}

	private class RollHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The "type" value is "start", "end" or "selection". A message without it throws
			// NullPointerException.
			if (msg.getData().getString("type").equals("end"))
			{
				int[] result = msg.getData().getIntArray("result");

				//This just logs what was rolled
				StringBuilder sb = new StringBuilder();
				sb.append("Rolled: ");
				if (result.length > 0)
				{
					for (int c = 0; c < result.length - 1; c++)
					{
						sb.append(result[c] + ", ");
					}
					sb.append(result[result.length -1 ]);
				}

				Log.d ("FreeRoller", sb.toString());

				selectView.setRolls(result);
				selectView.setRolling(false);
				// While rolling is true, the button bar ignores every click.
				rolling = false;
			}
			else if (msg.getData().getString("type").equals("start"))
			{
				selectView.setRolling(true);
				rolling = true;
			}
			else if (msg.getData().getString("type").equals("selection")) {
				int die = msg.getData().getInt("die");
				int[] rolls = selectView.getRolls();
				// Only slots that already have a roll can be selected.
				if (rolls[die] > -1) {
					selectView.setDieSelection(die, true);
					pickDie(die);
				}
			}
		}
	}

	public class ButtonBar extends LinearLayout implements View.OnClickListener
	{

		public ButtonBar(Context context)
		{
			super(context);

			LayoutParams params = new LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT); 
			params.setMargins(30, 0, 30, 0);

			Button helpButton = new Button(context);
			helpButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.help_icon));
			// Ids 65 to 68 are how onClick tells the buttons apart, so they must stay distinct.
			helpButton.setId(65);
			helpButton.setOnClickListener(this);

			Button minusDiceButton = new Button(context);
			minusDiceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_minus_icon));
			minusDiceButton.setId(66);
			minusDiceButton.setOnClickListener(this);
			Button addDiceButton = new Button(context);
			addDiceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.die_plus_icon));
			addDiceButton.setId(67);
			addDiceButton.setOnClickListener(this);
			Button settingsButton = new Button(context);
			settingsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_icon));
			settingsButton.setId(68);
			settingsButton.setOnClickListener(this);

			addView(helpButton, params);
			addView(minusDiceButton, params);
			addView(addDiceButton, params);
			addView(settingsButton, params);

		}

		@Override
		public void onClick(View view) {
			if (!rolling) {
				if(view.getId() == 65) {
					displayMessageDialog();
				}
				if(view.getId() == 66)	{
					// Dec dice if at minimum exit now.
					int numDice = collection.length;
					// At least one die is always kept.
					if (numDice == 1)
						return;

					// Remove a dice
					numDice--;

					// Reset collection.
					DiceCollection coll[] = new DiceCollection[numDice];
					for (int i = 0; i < numDice; i++) {
						if (i < collection.length)
							coll[i] = collection[i];
						else
							coll[i] = DiceCollection.DIE_STANDARD_WHITE;
					}
					collection = coll;
					diceView.setDice(collection);
					selectView.setNumDice(numDice);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FreeRoller.this);
					SharedPreferences.Editor editor = preferences.edit();
					// Persisted so that onResume restores the same count.
					editor.putInt("numDice", numDice);
					editor.commit();

				}
				if(view.getId() == 67)	{
					// Increase dice; if already at max exit now.
					int numDice = collection.length;
					if (numDice == MAX_NUMBER_OF_DICE)
						return;

					// Add a dice
					numDice++;

					DiceCollection coll[] = new DiceCollection[numDice];
					// Resized before the loop so the new slot exists when its face prefix is set.
					selectView.setNumDice(numDice);
					for (int i = 0; i < numDice; i++) {
						if (i < collection.length)
							coll[i] = collection[i];
						else
							coll[i] = DiceCollection.DIE_STANDARD_WHITE;
						selectView.setDieImagePrefix(i, coll[i].faceImagePrefix());
					}
					collection = coll;
					diceView.setDice(collection);

					// Update and save dice collection preferences.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FreeRoller.this);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("numDice", numDice);
					editor.commit();
				}
				if (view.getId() == 68) {
					Intent intent = new Intent(FreeRoller.this, DiceSettings.class);
					startActivity(intent);
				}
			}
		}

	}
}
