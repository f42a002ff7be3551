/*
 * Runs a Left Right Center dice game in portrait: a dice surface view fills the screen above a bar
 * of help, scoreboard and settings buttons. A game moderator, built from the launching intent,
 * holds the players, their chip counts and the current turn, and each player starts with three
 * chips. When the dice view reports a finished roll through RollHandler, the faces move chips to
 * the previous or next player or remove them. The turn then skips players without chips, the next
 * dice count is set from that player's chips (at most three), the scoreboard opens, and a lone
 * chip holder gets a victory dialog. onResume and onPause pair the wake lock, the accelerometer
 * listener and the dice view's own resume and pause.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Left Right Center Game
 */
public class LeftRightCenter extends Activity {

    /**
     * Surface that renders and simulates the dice; it is constructed with the RollHandler that
     * receives its roll messages and is also registered as the accelerometer listener.
     */
    private DiceGameSurfaceView diceView;
    /**
     * Dice handed to the view; updateDiceCollection replaces the whole array rather than resizing
     * it in place.
     */
    private DiceCollection[] collection;
    /**
     * While true, ButtonBar ignores all clicks; onCreate sets it to false.
     */
    private boolean rolling;
   
	/**
	 * Static, so these are shared across instances of the activity and reassigned in each
	 * onCreate.
	 */
	private static SensorManager sensorManager;
	private static Sensor accSensor;
	private static PowerManager.WakeLock wakeLock;
	
	/**
	 * Holds the players, their scores and the turn; the roll logic reaches neighbours only through
	 * getPreviousPlayer and getNextPlayer relative to the current player.
	 */
	protected GameModerator mModerator = new GameModerator();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Set window features
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fixed portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Initialize the mModerator
        initializeGameModerator(savedInstanceState);
        
        //Pull out our layout objects
    	RelativeLayout parentLayout = new RelativeLayout(this);
     
    	RelativeLayout.LayoutParams parentLayoutParams = 
            new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, 
            		                         RelativeLayout.LayoutParams.MATCH_PARENT);
    	parentLayout.setLayoutParams(parentLayoutParams);
    	
        // Create our dice surface view
        diceView = new DiceGameSurfaceView(this, new RollHandler(), "dice_container_wood");
    	RelativeLayout.LayoutParams viewParams = 
    			new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, 
    											 RelativeLayout.LayoutParams.WRAP_CONTENT );
    	diceView.setLayoutParams(viewParams);
    	
    	//Now layout the buttons
    	ButtonBar buttonBar = new ButtonBar(this);
    	RelativeLayout.LayoutParams buttonsLayoutParams = 
            new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, 
            		                         RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Pinned to the bottom centre with a 10-pixel bottom margin.
    	buttonsLayoutParams.setMargins(0, 0, 0, 10);
    	buttonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	buttonsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);   	
    	buttonBar.setLayoutParams(buttonsLayoutParams);
    	
    	// Order matters: views added later draw on top, so adding the dice surface first keeps the
    	// button bar visible over it.
    	parentLayout.addView(diceView);
    	parentLayout.addView(buttonBar);
    	
        setContentView(parentLayout);
        
		// Get the SensorManager protected global reference, we'll need it
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		
		//Initialize it once
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// If the device lists no accelerometer, accSensor is left as it was.
		if (sensors.size()>0) {
			accSensor = sensors.get(0);
		}
    	
    	//Keep the screen on while playing
    	PowerManager pm = (PowerManager) 
    		this.getSystemService(Context.POWER_SERVICE);
    	// Held from onResume to onPause, so the screen stays on only while the game is shown.
    	wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
    	
    	// Three starting dice to match the three starting chips; onResume recomputes the count
    	// from the current player before the view receives it.
    	updateDiceCollection(3);
    	rolling = false;
        
    }
	
	/**
	 * Reads the players from the launching intent, then gives each one a starting score of three
	 * chips. savedInstanceState is not read, so a recreated activity starts a fresh game from the
	 * intent.
	 */
	private void initializeGameModerator(Bundle savedInstanceState) {
		Intent intent = getIntent();
		//Set up the moderator from the intent
		mModerator.initialize(intent);
		
		//You get three chips
		ArrayList<Player> players = mModerator.getAllPlayers();
		for(int i = 0; i<players.size(); i++) {
			mModerator.addPointsTo(players.get(i).getName(), 3);
		}
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dice_menu, menu);
        return true;
    }
    
    /**
     * Settings opens DiceSettings and reports the item as handled; any other item goes to the
     * default handling, and its result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
	    	case R.id.settings:
		        {
			        Intent intent = new Intent(this, DiceSettings.class );
			        startActivity(intent);		
		        }
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
        // The loading dialog is dismissed by the background thread once configuration ends,
        // whether or not a call in it threw.
        final ProgressDialog myProgressDialog = ProgressDialog.show(LeftRightCenter.this,
        		"", "Loading.  Please wait...", true);

        //Update preferences
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
        // Each resume gives the current player as many dice as chips, at most 3, before the
        // thread hands the collection to the view.
        int chips = mModerator.getCurrentPlayer().getScore();
        // For example, a current player holding 5 chips rolls 3 dice, and one holding 2 chips
        // rolls 2.
        updateDiceCollection(chips>3?3:chips);
		
		// Configuration runs off the UI thread; an exception is logged, and the settings after the
		// failing call are skipped, setDice included.
		new Thread(){
        	@Override
        	public void run() {
	        	try {
	        		diceView.onResume();
	        		// accEnablement is stored as a string and parsed here; a non-numeric value
	        		// throws NumberFormatException, which the catch below logs.
	        		diceView.setAccEnablement(Integer.valueOf(preferences.getString("accEnablement", "2")));
	        		diceView.setAccCalibrationOffsets(preferences.getFloat("accX", 0f), 
	        										   preferences.getFloat("accY", 0f), preferences.getFloat("accZ", 0f));
	        		diceView.setCameraPan(preferences.getBoolean("cameraEffectivity", true));
	        		// Popper blocking is forced on here instead of being read from preferences.
	        		diceView.setPopperBlocking(true);
	        		diceView.setSimulationGranularity(preferences.getInt("simGranularity", 5));
	        		diceView.setTiltSensitivity(preferences.getInt("tiltSensitivity", 5));
	        		diceView.setMotionBlur(preferences.getInt("motionBlur", 1));
	        		diceView.setPopperStrength(preferences.getInt("popperStrength",5));
	        		// The dice are handed over last, after every setting, using the collection
	        		// sized on the UI thread before the thread started.
	        		diceView.setDice(collection);
		        }
	            catch(Exception e) {
	            	Log.d("LeftRightCenter", 
	            		"Exception encountered during thread execution: " + e.getMessage());	
	            }
	            myProgressDialog.dismiss();
        	}
        }.start();
		
        // Start listening for tilt events
		sensorManager.registerListener(diceView, accSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
        
        // Stop drawing
        diceView.onPause();
        //// Stop listening for tilt events
		sensorManager.unregisterListener(diceView);
    }
    
  /**
   * Writes nothing to the bundle, so a recreated activity rebuilds its game from the intent.
   */
  @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		//We don't support this.
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the dice view re-detect the device orientation when the configuration changes.
		diceView.detectDeviceOrientation(this);
    }
        
    /**
     * The help dialog reads the HTML asset yacht_rules.html into a string in 65536-character
     * chunks and shows it in a WebView. If reading fails, the trace is printed and whatever was
     * read up to then is shown.
     */
    public void displayMessageDialog() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	WebView wview = new WebView(this);
    	wview.setBackgroundColor(Color.BLACK);
    	
    	StringBuilder out = new StringBuilder();
      	try {
	      	InputStream is = this.getAssets().open("yacht_rules.html");
	       	int read;
	       	char[] buffer = new char[1 << 16];
	       	Reader in = new InputStreamReader(is, "UTF-8");
	       	for (;;) {
	       	    read = in.read(buffer, 0, buffer.length);
	       	    // read returns -1 at end of stream; any count of zero or less ends the loop.
	       	    if (read > 0)
	       	        out.append(buffer, 0, read);
	       	    else
	       	        break;
	       	}
	       	in.close();
      	} catch (IOException e) {
			e.printStackTrace();
    	}
      	
    	wview.loadData(out.toString(), "text/html", "utf-8");
    	builder.setView(wview);
    	
        builder.setPositiveButton("Back", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Builds a new array of numDiceToPlay standard white dice; a count of zero gives an empty
     * array. A negative count would throw NegativeArraySizeException.
     */
    private void updateDiceCollection(int numDiceToPlay) {
   		collection = new DiceCollection[numDiceToPlay];
   		for(int i = 0; i<numDiceToPlay;i++) {
   			collection[i] = DiceCollection.DIE_STANDARD_WHITE;
   		}
    }
    
    /**
     * Builds the scoreboard as an HTML table with one row of name and chip count per player, the
     * current player's name in bold. The table is loaded into the WebView of the inflated
     * roll_dialog layout.
     */
    private void showScoreboard() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.roll_dialog, (ViewGroup) findViewById(R.id.layout_root));
    	WebView wview = (WebView) layout.findViewById(R.id.tips);
    	wview.setBackgroundColor(Color.BLACK);
    	StringBuilder strBuilder = new StringBuilder();
    	strBuilder.append("<html><body>"
    			 + "<table style=\"color:orange\">"
    				 + "<tr>"
    				  + "<td colspan=\"2\">Scoreboard</td></tr>");
    	strBuilder.append( "<tr><td colspan=\"2\"><hr/></td></tr>" );
    	
    	ArrayList<Player> players = mModerator.getAllPlayers();
    	for(int i = 0; i<players.size();i++) {
    		strBuilder.append("<tr><td>");
    		if (i == mModerator.getCurrentPlayerIndex()) {
    			strBuilder.append("<b>" + players.get(i).getName() + "</b>"); //to show current player
    		} else {
    			strBuilder.append(players.get(i).getName());
    		}
    		strBuilder.append("</td><td>" +players.get(i).getScore()+"</td></tr>");
    		Log.d("LeftRightCenter", "Player: " + 
    								  players.get(i).getName() + "Chips: " +
    								  players.get(i).getScore());
    	}
    	 strBuilder.append("</table></body></html>");
    	 wview.loadData(strBuilder.toString(), "text/html", "utf-8");
    	builder.setView(layout);
    	
        builder.setPositiveButton("Continue", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Only this dialog's Continue button calls finish, so a dialog dismissed any other way leaves
     * the activity running.
     */
    private void showVictory(final String lastMan) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.roll_dialog, (ViewGroup) findViewById(R.id.layout_root));
    	WebView wview = (WebView) layout.findViewById(R.id.tips);
    	wview.setBackgroundColor(Color.BLACK);
    	String html = "<html><body><table style=\"color:orange;font-weight:bold;\">"
				 + "<tr><td>Victory: Congratulations " +lastMan+"</td></tr>"
				+ "</table></body></html>";
    	wview.loadData(html, "text/html", "utf-8");
    	builder.setView(layout);
    	builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
			}
		});
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
	/**
	 * Horizontal row of three icon buttons with 30-pixel side margins. Every click goes through
	 * this one onClick, which tells buttons apart by the fixed ids 65, 66 and 68 set below.
	 */
	public class ButtonBar extends LinearLayout implements android.view.View.OnClickListener {
		
		  public ButtonBar(Context context) {
			  super(context);
			  
			//Set up the layout for the buttons
			  LinearLayout.LayoutParams buttonParams = 
			      new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
			 	  						         LinearLayout.LayoutParams.WRAP_CONTENT );
			  buttonParams.setMargins(30, 0, 30, 0);
			 	
		      Button helpButton = new Button(context);
		      helpButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.help_icon));
		      helpButton.setId(65);
		      helpButton.setOnClickListener(this);
		      
		      Button scorecardButton = new Button(context);
		      scorecardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.score_table_icon));
		      scorecardButton.setId(66);
		      scorecardButton.setOnClickListener(this);
		      
		      Button settingsButton = new Button(context);
		      settingsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_icon));
		      settingsButton.setId(68);
		      settingsButton.setOnClickListener(this);
		      
		      addView(helpButton, buttonParams);
		      addView(scorecardButton, buttonParams);
		      addView(settingsButton, buttonParams);
		  }
		  
		  public void onClick(View v) {
			  if (!rolling) {
				  if (v.getId()==65) {
					  displayMessageDialog();
				  }
				  if (v.getId()==66) {
					  showScoreboard();
				  }
				  if (v.getId()==68) {
						Intent intent = new Intent(LeftRightCenter.this, DiceSettings.class );
				        startActivity(intent);
				  }
			  }
		  }
	}
	
	/**
	 * Created in onCreate, so its messages are handled on the UI thread, where the dialogs below
	 * can be shown. Only type end is acted on; its result array holds one face per die.
	 */
	private class RollHandler extends Handler {
		 
        @Override
        public void handleMessage(Message msg) {
        	if (msg.getData().getString("type").equals("end")) {
        		int[] results = msg.getData().getIntArray("result");
        		logResults(results);
        		//Call the moderator here
        		for(int i = 0; i<results.length;i++) {
               		// Worked example: with faces 1, 2 and 5, the current player loses three chips,
               		// one going to the previous player, one removed and one to the next player.
               		// Any other face leaves the chips alone.
               		switch (results[i]) {
	            		case 1:
	            			LeftRightCenter.this.mModerator.getCurrentPlayer().increaseScore(-1);
	            			LeftRightCenter.this.mModerator.getPreviousPlayer().increaseScore(1);
	            			break;
	            		case 2:
	            			LeftRightCenter.this.mModerator.getCurrentPlayer().increaseScore(-1);
	            			break;
	            		case 5:
	            			LeftRightCenter.this.mModerator.getCurrentPlayer().increaseScore(-1);
	            			LeftRightCenter.this.mModerator.getNextPlayer().increaseScore(1);
	            			break;
	            		default:
	            			//do nothing
	            			
            		}
        		}
        		// The turn always advances at least once, then keeps advancing until the current
        		// player holds one or more chips; chips ends as that player's count.
        		int chips = 0;
        		while(chips<1) {
        			LeftRightCenter.this.mModerator.movePlayerToken();
        			chips = LeftRightCenter.this.mModerator.getCurrentPlayer().getScore();
        		}
        		
        		//determine winner
        		int numPlayerWithChips = 0;
        		// Counts the players still holding chips; lastMan ends as the last such player in
        		// list order, and it is treated as the winner only when the count is one.
        		ArrayList<Player> players = LeftRightCenter.this.mModerator.getAllPlayers();
        		String lastMan = "";
        		for(int i = 0; i<players.size();i++) {
        			if (players.get(i).getScore()>0) {
        				numPlayerWithChips++;
        				lastMan = players.get(i).getName();
        			}
        		}
        		if (numPlayerWithChips ==1) {
        			showVictory(lastMan);
        		}
        		
        		// The next roll uses min(chips, 3) dice for the new current player, so someone
        		// holding 1 chip rolls a single die.
        		int numDiceToPlay = chips>3?3:chips;
        		updateDiceCollection(numDiceToPlay);
            	diceView.setDice(collection);
            	
            	// The scoreboard opens after every roll, a winning roll included, so it is shown
            	// alongside the victory dialog.
            	showScoreboard();
			}
        	if (msg.getData().getString("type").equals("start")) {
        	}
        }
        
        /**
         * Joins the faces as "Rolled: 1, 2, 5"; an empty array logs just the prefix.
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
            Log.d("LeftRightCenter", builder.toString());
         }
	};
}
