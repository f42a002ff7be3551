/*
 * Runs a dice game of Pig: the activity shows a heading over a dice surface view, configures that
 * view from shared preferences each time it resumes, and receives roll results through
 * RollHandler. Each finished roll either adds to the current player's score or, when a one shows,
 * rolls back or wipes that score and passes the turn through GameModerator. totalPoints keeps the
 * score the current player had when their turn began, so a lost turn can be undone. After each
 * roll a scoreboard dialog offers rolling again or holding, until a score reaches POINTS_TO_WIN
 * and a victory dialog closes the activity.
 */
package com.calvorio.games.popdice.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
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
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorio.games.popdice.DiceGameSurfaceView;
import com.calvorio.games.popdice.DiceSettings;
import com.calvorio.games.popdice.R;
import com.calvorio.games.popdice.dice.DiceCollection;

import java.util.ArrayList;
import java.util.List;

public class Pig extends Activity
{
    /**
     * Static so that other classes can reach the assets through getAssetMgr(); it is set again on
     * every onCreate.
     */
    private static AssetManager assetMgr;
    private DiceGameSurfaceView diceView;
    /**
     * Static like the sensor fields, so each new instance of the activity replaces the values set
     * by the one before.
     */
    private static PowerManager.WakeLock wakeLock;
    private static Sensor	accSensor;
    private static SensorManager sensorManager;
    private TextView textHeading;
    /**
     * The dice the view rolls, built by updateDiceCollection in onCreate and handed to the view on
     * every resume.
     */
    private DiceCollection[] collection;
    /**
     * Holds the players and whose turn it is; its data comes from the launching intent.
     */
    protected GameModerator mModerator = new GameModerator();
	private SoundPool mSoundPool;
	private int mPigSound;
	/**
	 * Score the current player had at the start of their turn. A roll with a single one restores
	 * the player to this value, and it is reset whenever the turn passes.
	 */
	private int totalPoints = 0;
	/**
	 * A player wins as soon as their score is 100 or more.
	 */
	private static final int POINTS_TO_WIN = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assetMgr = getResources().getAssets();
        
        //SOUND INFO
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // The returned id is what play() needs later; the sound plays only once loading has
        // finished.
        mPigSound = mSoundPool.load(getResources().openRawResourceFd(R.raw.pig), 1);
               
        //ORIENT VALUE TO 0-3 explicitly (no auto)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        initializeGameModerator(savedInstanceState);
        
        LinearLayout layout = new LinearLayout(this);
        LayoutParams layoutParam = 
        		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParam);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        textHeading = new TextView(this);
        textHeading.setMinimumHeight(15);
        textHeading.setMaxHeight(15);
        // The RollHandler receives the "start" and "end" messages from the view, so roll results
        // come back to this activity on the UI thread.
        diceView = new DiceGameSurfaceView(this, new RollHandler(), null);
        LayoutParams params = 
        		new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        diceView.setLayoutParams(params);
        
        layout.addView(textHeading);
        layout.addView(diceView);
       
        setContentView(layout);
        
        //get the accelerometer
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // On a device with no accelerometer, accSensor keeps whatever value it had before.
        if(sensors.size() > 0){
        	accSensor = sensors.get(0); //just grab the first one.
        }
        
        //don't let application go to sleep
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Held from onResume to onPause, so the screen stays on only while the game is shown.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        
        // Pig is played with two dice; onResume passes this array to the view.
        updateDiceCollection(2);
        
        Player p = mModerator.getCurrentPlayer();
        textHeading.setText(p.getName() + "'s roll.");
    }
    
    /**
     * The saved state bundle is not used; players always come from the intent that started the
     * activity.
     */
    private void initializeGameModerator(Bundle savedInstanceState) {
		Intent intent = getIntent();
		mModerator.initialize(intent);
	}

    /*
     * OPTIONS MENU
     * 
     */
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dice_menu, menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		// Only the settings item is handled here; any other id goes to the superclass.
		switch(item.getItemId()){
			case R.id.settings:
			{
				Intent intent = new Intent(this, DiceSettings.class);
				startActivity(intent);
				handled = true;
				break;
			}
			default: 
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	/*
	 * LIFECYCLE METHODS
	 * 
	 */
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the release in onPause so the count stays balanced.
        wakeLock.acquire();
        //Show the dialog while the dice view is being set up.
        final ProgressDialog myProgressDialog = ProgressDialog.show(this, "", 
                "Loading.  Please wait...", true);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        //resume the dice view and apply the settings off the UI thread
        new Thread() {
        	public void run() {
        		// Any exception, including a NumberFormatException from a bad "accEnablement"
        		// string, is only logged, so setup stops at the failing step.
        		try{
	        		diceView.onResume();
        			//apply the settings
    				diceView.setAccEnablement(Integer.valueOf(preferences.getString("accEnablement", "2")));
    				diceView.setAccCalibrationOffsets(preferences.getFloat("accX", 0), preferences.getFloat("accY", 0), preferences.getFloat("accZ", 0));
    				diceView.setCameraPan(preferences.getBoolean("cameraEffectivity", true));
    				diceView.setPopperBlocking(true);
    				diceView.setSimulationGranularity(preferences.getInt("simGranularity", 5));
    				diceView.setTiltSensitivity(preferences.getInt("tiltSensitivity", 5));
    				diceView.setMotionBlur(preferences.getInt("motionBlur", 1));
    				diceView.setPopperStrength(preferences.getInt("popperStrength", 5));
    				diceView.setDice(collection);
        		}catch(Exception e){
        			Log.d("Pig","Exception encountered during thread execution: " + e.getMessage());
        		}
        		// Outside the try, so the loading dialog closes even when setup fails.
        		myProgressDialog.dismiss();
	        }
	    }.start(); 
        
        // The user can turn this off with the checkbox in the tips dialog, which writes the same
        // key.
        boolean displayMessage = preferences.getBoolean("displayInstruction", true);
        if(displayMessage){
        	displayMessageDialog();
        }
        //we are only using the accelerometer, but this allows a physical mapping of device orientation onto 3D space.
        sensorManager.registerListener(diceView, accSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the acquire in onResume.
        wakeLock.release();
        //pause the dice view.
        diceView.onPause();
        //turn off the sensor listeners.
        sensorManager.unregisterListener(diceView);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      //Nothing is saved; the game is set up from the intent.
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mSoundPool.release();
    }
    
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        //update the dice view for the new device orientation
        super.onConfigurationChanged(config);
        // The activity is fixed to portrait, so this re-reads the physical orientation for the
        // view.
        diceView.detectDeviceOrientation(this);
    }
    
    public static AssetManager getAssetMgr(){
    	return assetMgr;
    }
    
    public void displayMessageDialog(){
	    //Show the tips dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.tips_dialog,
		                               (ViewGroup) findViewById(R.id.layout_root));
		WebView wview = (WebView) layout.findViewById(R.id.tips);
		wview.setBackgroundColor(Color.BLACK);
		final String tips = "<font color=\"white\"><p>Tips</p>" +
				"<p>" +
				"<ul>" +
				"<li>Pop Dice simulates loose dice in a box.  As the device is tilted the dice will move accordingly.  You can change this behavior by using the Accelerometer Effectivity in the settings menu.</li>" +
				"<li>It is recommended that you adjust the simulation to best suit the performance of your device using the Simulation Granularity slider in the settings.</li>" +
				"</ul>" +
				"</p>" +
				"</font>";
		wview.loadData(tips, "text/html", "utf-8");
		
		CheckBox cbox = (CheckBox) layout.findViewById(R.id.dont_show_checkbox);
		cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// A checked box stores false, so onResume stops showing the tips; clearing it stores
			// true again.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					setDisplayInstructionPreference(false);
				}else{
					setDisplayInstructionPreference(true);
				}
				
			}
		});
		builder.setView(layout);
		builder.setPositiveButton("Continue", null);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}
    
    private void setDisplayInstructionPreference(boolean showAgain){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean("displayInstruction", showAgain);
    	// commit writes synchronously, so the next onResume reads the new value.
    	editor.commit();
    }
    
    private void updateTextHeading(){
    	Player p = mModerator.getCurrentPlayer();
    	textHeading.setText(p.getName() + "'s roll.");
    }
    
    /**
     * 
     * @param numDiceToPlay The number of standard white dice to put
     * into the collection.
     *
     */
    private void updateDiceCollection(int numDiceToPlay){
    	// Replaces the whole array. For 2 it holds two standard white dice.
    	collection = new DiceCollection[numDiceToPlay];
    	for(int i = 0; i < numDiceToPlay; i++){
    		collection[i] = DiceCollection.DIE_STANDARD_WHITE;
    	}
    }
    
    /**
     * When option is true the turn is still open, so the dialog offers Continue Rolling or Hold.
     * When false the turn has already passed and only a continue button is shown.
     */
    private void showScoreboard(boolean option){
	    //Show the scores of all players
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.roll_dialog,
		                               (ViewGroup) findViewById(R.id.layout_root));
		WebView wview = (WebView) layout.findViewById(R.id.tips);
		wview.setBackgroundColor(Color.BLACK);
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append("<html><body>");
		strBuilder.append("<table style=\"color:orange;font-weight:bold;\">");
		strBuilder.append("<tr><td colspan=\"2\">Scoreboard</td></tr>");
		ArrayList<Player> players = mModerator.getAllPlayers();
		// One table row per player, in moderator order, with name and score.
		for(int i = 0; i < players.size(); i++){
			strBuilder.append("<tr><td>" + players.get(i).getName() 
					+ "</td><td>"
					+ players.get(i).getScore() 
					+ "</td></tr>");
			Log.d("Pig","Player: " + players.get(i).getName() + "Points: " + players.get(i).getScore());
		}
		strBuilder.append("</table></body></html>");
		
		wview.loadData(strBuilder.toString(), "text/html", "utf-8");
		builder.setView(layout);
		if(option){
			builder.setPositiveButton("Continue Rolling", null);
			builder.setNegativeButton("Hold", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Holding keeps the points already added to the score, passes the turn, and
					// takes the next player's score as their turn-start value.
					mModerator.movePlayerToken();
					totalPoints = mModerator.getCurrentPlayer().getScore();
					updateTextHeading();
				}
			});
		}else{
			builder.setPositiveButton("Next Player Continue", null);
		}
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
    
    private void showVictory(String winner){
	    //Announce the winner and end the game on "Finish"
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.roll_dialog,
		                               (ViewGroup) findViewById(R.id.layout_root));
		WebView wview = (WebView) layout.findViewById(R.id.tips);
		wview.setBackgroundColor(Color.BLACK);
		String s = "<html><body><table style=\"color:orange;font-weight:bold;\"><tr><td>Victory: Congratulations " + winner + "</td></tr></table></body></html>";
		wview.loadData(s, "text/html", "utf-8");
		builder.setView(layout);
		builder.setPositiveButton("Finish", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Ends the activity, which ends the game.
				finish();
			}
			
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }

    /**
     * Handles the dice view's messages. Only "end" messages, which carry a "result" array with one
     * value per die, change the game.
     */
    private class RollHandler extends Handler{
    	
    	@Override
    	public void handleMessage(Message m){
    		if(m.getData().getString("type").equals("end")){
    			int[] result = m.getData().getIntArray("result");
    			boolean rollOver = false;
    			boolean gameWon = false;
    			// Starts true and is cleared by any die that is not a one, so it stays true only
    			// when every die shows one.
    			boolean doubleOnes = true;
    			int rolledPoints = 0;
    			logResults(result);
    			// Sums only the dice that are not ones. Example: 3 and 5 give rolledPoints 8 and
    			// no rollover, while 1 and 4 give rollOver with doubleOnes false.
    			for(int i = 0; i < result.length; i++){
    				if(result[i] == 1){
    					rollOver = true;
    				}else{
    					rolledPoints += result[i];
    					doubleOnes = false;
    				}
    			}
    			
    			if(rollOver){
    				//Play the pig sound.
    				mSoundPool.play(mPigSound, 0.8f, 0.8f, 1, 0, 1);  
    				//All ones wipe the score; otherwise the points of this turn are lost
    				if(doubleOnes){
    					mModerator.getCurrentPlayer().setScore(0);
    				}else{
    					mModerator.getCurrentPlayer().setScore(totalPoints);
    				}
    				// The turn passes here, so from this point "current player" means the next
    				// player.
    				mModerator.movePlayerToken();
    				totalPoints = mModerator.getCurrentPlayer().getScore();
    				updateTextHeading();
    			}else{
    				// Points are added to the score at once. A later one in the same turn takes
    				// them back to totalPoints.
    				mModerator.getCurrentPlayer().increaseScore(rolledPoints);
    			}
    			
    			// Checked after any turn change, against whoever is now current.
    			if(mModerator.getCurrentPlayer().getScore() >= POINTS_TO_WIN){
    				showVictory(mModerator.getCurrentPlayer().getName());
    				gameWon = true;
    			}
    			
    			// After a win no scoreboard is shown. A rollover shows the scoreboard with no
    			// choice; otherwise the player chooses to roll or hold.
    			if(!gameWon){
    				if(rollOver)
    					showScoreboard(false);
    				else
    					showScoreboard(true);
    			}
    		}else if(m.getData().getString("type").equals("start")){
    			//Do nothing
    		}else{
    			//do nothing
    		}
    	}
    	
    	/**
    	 * Logs the dice as a comma-separated list, for example {3, 5} gives "Rolled: 3, 5". An
    	 * empty array logs just "Rolled: ".
    	 */
    	private void logResults(int[] results){
			StringBuilder builder = new StringBuilder();
			builder.append("Rolled: ");
			if(results.length > 0){
				for(int i = 0; i < results.length - 1; i++){
					builder.append(String.valueOf(results[i]) + ", ");
				}
				builder.append(results[results.length - 1]);
			}
			Log.d("Pig",builder.toString());
    	}
    }
}
