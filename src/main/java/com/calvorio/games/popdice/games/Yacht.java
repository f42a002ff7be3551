/*
 * Runs a five-die dice game on one screen, in which each turn allows up to three rolls. The dice
 * surface view reports when a roll starts, when it ends and which die was tapped, sending these as
 * RollHandler messages; the selection strip shows the results and the dice the player has picked.
 * Picking a die removes it from the physics view, and unpicking puts it back. A scorecard dialog
 * opens after the third roll or from a button; Submit passes the turn on through the moderator and
 * ends the game when the round counter reaches 14. The scores, picks, rolls, counters and
 * moderator state are all written to the instance bundle and read back from it.
 */
package com.calvorio.games.popdice.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.calvorio.games.popdice.DiceGameSurfaceView;
import com.calvorio.games.popdice.DiceSettings;
import com.calvorio.games.popdice.R;
import com.calvorio.games.popdice.dice.DiceCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class Yacht extends Activity implements SelectedDiceClickListener {

	/**
	 * Tracks the players and whose turn it is; it is filled from the saved bundle when there is
	 * one, otherwise from the launching intent.
	 */
	protected GameModerator mModerator = new GameModerator();
	private DiceGameSurfaceView diceView;
	private SelectedDiceView selectView;
	private DiceCollection[] collection;
	/**
	 * These three are static, so every instance shares them, and each onCreate overwrites them.
	 */
	private static SensorManager sensorManager;
	private static Sensor accSensor;
	private static PowerManager.WakeLock wakeLock;
	/**
	 * True from a "start" message until the next "end" message; while it is set, ButtonBar ignores
	 * taps.
	 */
	private boolean rolling;
	/**
	 * Rolls taken in the current turn, from 0 to 3. At 0, dice cannot be picked; at 3, further
	 * start and end messages are ignored.
	 */
	private int rollCount = 0;
	/**
	 * Starts at 1 and goes up each time the turn token returns to player 0.
	 */
	private int roundCount = 1;
	/**
	 * Indexed as scores[player][row] for 4 players and 15 rows: rows 0-5 are summed for the bonus,
	 * row 6 holds the bonus, rows 7-13 are further categories and row 14 is the total. A value of
	 * -1 marks an empty cell.
	 */
	private int[][] scores;
	/**
	 * The row last written through setScore while the scorecard is open; -1 means no score is
	 * pending, and Submit only advances the turn when one is.
	 */
	private int savedRow = -1;

	/**
	 * Handles messages from the dice view, switching on the bundle string "type": "start", "end"
	 * or "selection".
	 */
	private class RollHandler extends Handler {
		@Override
		public void handleMessage(final Message m) {
			if (m.getData().getString("type").equals("end")) {
				// Once three rolls are done, late end messages are dropped, so results cannot
				// change after the scorecard has opened.
				if (rollCount != 3) {
					int[] results = m.getData().getIntArray("result");
					logResults(results);
					selectView.setRolls(results);
					selectView.setRolling(false);
					rolling = false;
					rollCount++;

					// For example, the third "end" message takes rollCount from 2 to 3 and opens
					// the scorecard right away.
					if (rollCount == 3) {
						showScorecard();
					}
				}
			} else if (m.getData().getString("type").equals("start")) {
				if (rollCount != 3) {
					selectView.setRolling(true);
					rolling = true;
				}
			} else if (m.getData().getString("type").equals("selection")) {
				// A die can only be picked once at least one roll has produced face values.
				if (rollCount != 0) {
					int die = m.getData().getInt("die");
					selectView.setDieSelection(die, true);
					pickDie(die);
				}
			}
		}

		/**
		 * Joins the values with commas, so {3, 5, 1} logs "Rolled: 3, 5, 1"; an empty array logs
		 * just "Rolled: ".
		 */
		private void logResults(int[] results) {
			StringBuilder builder = new StringBuilder();
			builder.append("Rolled: ");
			if (results.length > 0) {
				for (int i = 0; i < results.length - 1; i++) {
					builder.append(results[i] + ", ");
				}
				builder.append(results[results.length - 1]);
			}
			Log.d("Yacht", builder.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Initialize game moderator
		initializeGameModerator(savedInstanceState);
		// The scores must be restored before any dialog reads them.
		initializeScores(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		diceView = new DiceGameSurfaceView(this, new RollHandler(),
				"dice_container_red_felt");
		LayoutParams diceParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		diceView.setLayoutParams(diceParams);
		
		// Centres a strip 385 pixels wide across the portrait width; with a width of 480, (480 -
		// 385) / 2 gives a margin of 47 on each side.
		int margin = (getPortraitWidth() - 385) / 2;

		selectView = new SelectedDiceView(this);
		LayoutParams selectParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		selectParams.setMargins(margin, 10, margin, 0);
		selectView.setLayoutParams(selectParams);
		selectView.setSelectedDiceClickListener(this);

		// On a fresh start nothing is picked and every roll is -1, meaning not yet rolled.
		if (savedInstanceState != null) {
			selectView.setSelectedDice(savedInstanceState.getIntArray("selectedDice"));
			selectView.setRolls(savedInstanceState.getIntArray("diceRolls"));
			rollCount = savedInstanceState.getInt("rollCount");
			roundCount = savedInstanceState.getInt("roundCount");
		} else {
			selectView.setSelectedDice(new int[5]);
			selectView.setRolls(new int[] { -1, -1, -1, -1, -1 });
		}
		selectView.setNumDice(5);

		ButtonBar buttonBar = new ButtonBar(this);
		LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		barParams.setMargins(0, 0, 0, 10);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		barParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonBar.setLayoutParams(barParams);

		layout.addView(diceView);
		layout.addView(selectView);
		layout.addView(buttonBar);

		setContentView(layout);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Only the first accelerometer is used; if there is none, accSensor keeps its previous
		// static value.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			accSensor = sensors.get(0);
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held from onResume to onPause, so the screen stays on only while the game is shown.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");

		rolling = false;

	}

	/**
	 * Unpacks the flat 60-value array row by row, so scores[i][j] comes from index i * 15 + j; for
	 * example, player 1, row 0 is index 15. This matches the order onSaveInstanceState writes.
	 */
	private void initializeScores(Bundle savedInstanceState) {
		scores = new int[4][15];
		if (savedInstanceState != null) {
			int[] savedScores = savedInstanceState.getIntArray("scorecard");
			int k = 0;
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 15; j++) {
					scores[i][j] = savedScores[k++];
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 15; j++) {
					scores[i][j] = -1;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private int getPortraitWidth() {
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		return w > h ? h : w;
	}

	private void initializeGameModerator(Bundle savedInstanceState) {
		// A saved bundle takes priority, so a recreated activity keeps its players instead of
		// reading the intent again.
		if (savedInstanceState != null) {
			mModerator.initialize(savedInstanceState);
		} else {
			mModerator.initialize(getIntent());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dice_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.settings:
			Intent intent = new Intent(this, DiceSettings.class);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the release in onPause.
		wakeLock.acquire();
		// Shown on the UI thread and dismissed by the worker thread after setup; the dismiss comes
		// after the catch, so it also runs when setup throws.
		final ProgressDialog myProgressDialog = ProgressDialog.show(this, "",
				"Loading.  Please wait...", true);
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The collection is rebuilt here, before the thread below reads it.
		updateDiceCollection(5);

		new Thread() {
			public void run() {
				try {
					diceView.onResume();

					// This preference is stored as a string and parsed to an int, with "2" as the
					// default.
					diceView.setAccEnablement(Integer.valueOf(preferences.getString(
							"accEnablement", "2")));
					diceView.setAccCalibrationOffsets(
							preferences.getFloat("accX", 0f),
							preferences.getFloat("accY", 0f),
							preferences.getFloat("accZ", 0f));
					diceView.setCameraPan(preferences.getBoolean(
							"cameraEffectivity", true));
					diceView.setPopperBlocking(true);
					diceView.setSimulationGranularity(preferences.getInt(
							"simGranularity", 5));
					diceView.setTiltSensitivity(preferences.getInt(
							"tiltSensitivity", 5));
					diceView.setMotionBlur(preferences
							.getInt("motionBlur", 1));
					diceView.setPopperStrength(preferences
							.getInt("popperStrength", 5));

					diceView.setDice(collection);
					int selected[] = selectView.getSelectedDice();
					// Once the dice are set, dice that were picked before the pause are removed
					// from the view again.
					for (int i = 0; i < collection.length; i++) {
						selectView.setDieImagePrefix(i,
								collection[i].faceImagePrefix());
						if (i < selected.length) {
							if (selected[i] != 0) {
								pickDie(i);
							}
						}
					}
				} catch (Exception e) {
					Log.d("Yacht",
							"Exception encountered during thread execution: "
									+ e.getMessage());
				}
				myProgressDialog.dismiss();
			}
		}.start();

		// Registration runs right away on the UI thread and does not wait for the setup thread.
		sensorManager.registerListener(diceView, accSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		diceView.onPause();
		sensorManager.unregisterListener(diceView);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// 60 is 4 players times 15 rows, flattened in the same row-major order that
		// initializeScores reads.
		int[] savedScores = new int[60];
		int k = 0;
		Log.d("Yacht", "Saving scores");
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 15; j++) {
				Log.d("Yacht", "savedScores[" + k + "] = " + scores[i][j]);
				savedScores[k++] = scores[i][j];
			}
		}
		savedInstanceState.putIntArray("selectedDice", selectView.getSelectedDice());
		savedInstanceState.putIntArray("diceRolls", selectView.getRolls());
		savedInstanceState.putIntArray("scorecard", savedScores);
		savedInstanceState.putInt("rollCount", rollCount);
		savedInstanceState.putInt("roundCount", roundCount);		
		mModerator.saveState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Orientation is locked to portrait in onCreate, but changes are still passed to the dice
		// view.
		diceView.detectDeviceOrientation(this);
	}

	/**
	 * Every slot gets the same standard black die; slot i lines up with selection position i.
	 */
	private void updateDiceCollection(int numDiceToPlay) {
		collection = new DiceCollection[numDiceToPlay];
		for (int i = 0; i < numDiceToPlay; i++) {
			collection[i] = DiceCollection.DIE_STANDARD_BLACK;
		}
	}

	@Override
	public boolean onDiceClick(int position, boolean selected) {
		if (selected) {
			if (rollCount == 0) {
				selectView.setDieSelection(position, false);
			} else {
				pickDie(position);
			}
		} else {
			unpickDie(position);
		}
		return true;
	}

	private void pickDie(int die) {
		diceView.removeDie(die);
	}

	private void unpickDie(int die) {
		diceView.replaceDie(die, collection[die]);
	}

	@Override
	public boolean onDiceLongClick(int position, boolean selected) {
		return true;
	}

	public int[][] getScores() {
		return scores;
	}

	public void setScores(int[][] scores) {
		this.scores = scores;
	}

	/**
	 * Records the row, so Submit knows a score was entered and Cancel can clear it.
	 */
	public void setScore(int player, int row, int total) {
		savedRow = row;
		scores[player][row] = total;
	}

	/**
	 * Rows 0-5 are summed, skipping -1 cells. A sum of at least 63 puts 35 in row 6, otherwise row
	 * 6 becomes -1. Rows 6-13 are then added to the same running total, so the bonus is counted
	 * once. For example, an upper sum of 65 gives a bonus of 35, and with 100 from rows 7-13 the
	 * total is 200.
	 */
	public int updatePlayersTotals(int player) {
		int total;

		// Update bonus section
		total = 0;
		for (int i = 0; i < 6; i++) {
			if (scores[player][i] >= 0)
				total += scores[player][i];
		}

		if (total >= 63) {
			scores[player][6] = 35;
		} else {
			scores[player][6] = -1;
		}

		for (int i = 6; i < 14; i++) {
			if (scores[player][i] >= 0)
				total += scores[player][i];
		}
		scores[player][14] = total;
		return total;
	}

	/**
	 * Keeps only a strictly greater total, so on a tie the first player wins; if no total is above
	 * 0, player 0 is named.
	 */
	protected void gameOver() {
	    int highestScore = 0;
	    int playerWithHighestScore = 0;
	    
	    for (int i = 0; i < mModerator.getNumPlayers(); i++) {
	      if (scores[i][14] > highestScore) {
	        highestScore = scores[i][14];
	        playerWithHighestScore = i;
	      }
        }
        String winner = mModerator.getPlayer(playerWithHighestScore).getName();
                
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflates the shared roll_dialog layout and puts the winner's name into its WebView as
		// HTML.
		View layout = inflater.inflate(R.layout.roll_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		WebView wview = (WebView) layout.findViewById(R.id.tips);
		wview.setBackgroundColor(Color.BLACK);
		String s = "<html><body><table style=\"color:orange;font-weight:bold;\"><tr><td>Victory: Congratulations "
				+ winner + "</td></tr></table></body></html>";
		wview.loadData(s, "text/html", "utf-8");

		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			       // Finish closes the activity.
			       finish();
			   }
			});

		alertDialog = builder.create();
		alertDialog.show();
	}

	public GameModerator getModerator() {
		return this.mModerator;
	}

	private void showScorecard() {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		builder = new AlertDialog.Builder(this);

		// The scorecard receives this activity, the complete roll values and the current roll
		// count, and writes back through setScore and updatePlayersTotals.
		final int[] rolls = selectView.getCompleteRolls();
		final ScrollView scorecardView = new ScrollView(this);
		HorizontalScrollView horizontalScroll = new HorizontalScrollView(this);
		YachtScorecard scorecard = new YachtScorecard(this, rolls, rollCount);
		horizontalScroll.addView(scorecard);
		scorecardView.addView(horizontalScroll);

		builder.setView(scorecardView);
		OnClickListener ok = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a score recorded in this dialog, Submit does nothing and the turn goes
				// on.
				if (savedRow != -1) {
					savedRow = -1;
	
					// Next players turn
					mModerator.movePlayerToken();
					// An index of 0 after the move means every player has had a turn, so a new
					// round begins.
					if (mModerator.getCurrentPlayerIndex() == 0)
						roundCount++;

					// Each picked die is put back in the view before clearSelections, which would
					// otherwise lose the record of which dice were removed.
					for (int i = 0; i < rolls.length; i++) {
						int selected[] = selectView.getSelectedDice();
						if (selected[i] > 0) {
							unpickDie(i);
						}
					}
					selectView.clearSelections();
					rollCount = 0;
	
					// Check for game over
					if (roundCount == 14) {
						gameOver();
					}
				}
			}
		};

		OnClickListener cancel = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the pending score and recomputes the totals, so the bonus and row 14 drop
				// the value again.
				if (savedRow != -1 && rollCount != 0) {
					int player = mModerator.getCurrentPlayerIndex();
					scores[player][savedRow] = -1;
					updatePlayersTotals(player);
					savedRow = -1;
				}
			}
		};
		// Submit is offered only once something has been rolled, and Cancel only before the third
		// roll.
		if (rollCount != 0)
			builder.setPositiveButton("Submit", ok);
		if (rollCount < 3)
			builder.setNegativeButton("Cancel", cancel);
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Three icon buttons whose ids 65, 66 and 68 are matched in onClick to help, scorecard and
	 * settings.
	 */
	public class ButtonBar extends LinearLayout implements View.OnClickListener {

		public ButtonBar(Context context) {
			super(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(30, 0, 30, 0);
			Button helpButton = new Button(context);
			helpButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.help_icon));
			helpButton.setId(65);
			helpButton.setOnClickListener(this);

			Button scorecardButton = new Button(context);
			scorecardButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.score_table_icon));
			scorecardButton.setId(66);
			scorecardButton.setOnClickListener(this);

			Button settingsButton = new Button(context);
			settingsButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.settings_icon));
			settingsButton.setId(68);
			settingsButton.setOnClickListener(this);

			this.addView(helpButton, layoutParams);
			this.addView(scorecardButton, layoutParams);
			this.addView(settingsButton, layoutParams);
		}

		@Override
		public void onClick(View view) {
			// Taps are ignored while the dice are rolling.
			if (!rolling) {
				if (view.getId() == 65) {
					displayMessageDialog();
				}
				if (view.getId() == 66) {
					showScorecard();
				}
				if (view.getId() == 68) {
					Intent intent = new Intent(Yacht.this, DiceSettings.class);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Reads the rules asset in chunks of 65536 chars until read returns -1. On an IOException, the
	 * dialog shows whatever text was read up to that point.
	 */
	public void displayMessageDialog() {

		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		WebView wview = new WebView(this);
		wview.setBackgroundColor(Color.BLACK);

		StringBuilder out = new StringBuilder();
		InputStream is;
		try {
			is = getAssets().open("yacht_rules.html");

			char[] buffer = new char[65536];
			Reader in = new InputStreamReader(is, "UTF-8");
			int read;
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read > 0) {
					out.append(buffer, 0, read);
				}
			} while (read >= 0);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		wview.loadData(out.toString(), "text/html", "utf-8");

		builder = new AlertDialog.Builder(this);
		builder.setView(wview);
		builder.setPositiveButton("Back", null);
		alertDialog = builder.create();
		alertDialog.show();

	}
}
