/*
 * Collects the player list before a game starts. Names are typed into an edit field and added with
 * the add button or an editor action; the list can be reordered or trimmed through TouchListView's
 * drop and remove callbacks. Every change goes through the GameModerator and then redraws the
 * list. The start button is enabled only while the player count is within the minPlayers and
 * maxPlayers from the intent. Start then launches the activity class named in the "game" extra and
 * passes it the packed player data.
 */
package com.calvorio.games.popdice.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvorio.games.popdice.R;

import java.util.ArrayList;

public class PlayerWizardActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	private Button				mStartButton;
	private Button				mAddButton;
	private EditText			mEditText;
	private TouchListView		mListView;
	private PlayerAdapter		mAdapter;
	/**
	 * Owns the player list. The adapter only reads from it, and every change is made here first.
	 */
	private	GameModerator		mModerator = new GameModerator();
	private String				mGameToPlay;
	private int					mMinPlayers;
	private int					mMaxPlayers;
	private InputMethodManager 	mInputMgr;
	
	/**
	 * Shows each player's name in a player_list_item row, reusing convertView when one is given.
	 */
	public class PlayerAdapter extends ArrayAdapter<Player>{

		/**
		 * Make a PlayerAdapter object
		 * @param context The current context.
		 * @param textViewResourceId The resource ID for a layout file containing a TextView
		 * @param players The objects to represent in the ListView.
		 */
		public PlayerAdapter(Context context, int textViewResourceId,
				ArrayList<Player> players) {
			super(context, textViewResourceId, players);
			this.players = players;
		}
		
		/**
		 * The list getView reads from; it is reassigned after each change to the moderator.
		 */
		private ArrayList<Player> players;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			
			if(v == null){
				LayoutInflater inf = getLayoutInflater();
				v = inf.inflate(R.layout.player_list_item, null);
			}
			
			Player p = players.get(position);
			if(p != null){
				TextView textview = (TextView) v.findViewById(R.id.player_list_item_name);
				textview.setText(p.getName());
			}
			return v;
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//RID OF TITLE BAR AND STATUS BAR
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
      //ORIENT VALUE TO 0-3 explicitly (no auto)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.playerwizard);
        
        // The adapter is built over the moderator's player list, so the list view shows the
        // moderator's order.
        mAdapter = new PlayerAdapter(this, android.R.layout.simple_list_item_1, mModerator.getAllPlayers());
        mListView = (TouchListView) findViewById(R.id.playerlist);
        mListView.setAdapter(mAdapter);
        ColorDrawable draw = new ColorDrawable(Color.GRAY);
        draw.setAlpha(150);
        mListView.setBackgroundDrawable(draw);
        mListView.setDropListener(new TouchListView.DropListener(){
        	public void drop(int from, int to){
        		movePlayer(from, to);
        	}
        });
        mListView.setRemoveListener(new TouchListView.RemoveListener(){

			public void remove(int which) {
				removePlayer(which);
			}
        	
        });
        
        mEditText = (EditText) findViewById(R.id.entry); //grab text edit
        mEditText.setText("Player 1");
        mEditText.setSelection(0, mEditText.length());//force select so that user doesn't have to
        mEditText.setOnEditorActionListener(this);
        mAddButton = (Button) findViewById(R.id.add); //grab add button
        mAddButton.setOnClickListener(this);
        
        mStartButton = (Button) findViewById(R.id.start);
        mStartButton.setOnClickListener(this);
        
        // Fully qualified class name of the game activity, used by Class.forName when Start is
        // clicked.
        mGameToPlay = (String) getIntent().getCharSequenceExtra("game");
        // Without extras the limits default to 1 to 4 players.
        mMinPlayers = getIntent().getIntExtra("minPlayers",1);
        mMaxPlayers = getIntent().getIntExtra("maxPlayers",4);
        
        // Only this first check uses more than one player; later changes use the min and max
        // limits.
        if(mModerator.getNumPlayers() > 1){
        	mStartButton.setClickable(true);
        	mStartButton.setEnabled(true);
        }else{
        	mStartButton.setClickable(false);
        	mStartButton.setEnabled(false);
        }
        
        mInputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Takes the item before removing it, then inserts it at "to", which indexes the list as it is
	 * after the removal.
	 */
	protected void movePlayer(int from, int to){
		Player item = mAdapter.getItem(from);
		
		mModerator.removePlayer(from);
		mModerator.insertPlayer(item, to);
		mAdapter.players = mModerator.getAllPlayers();
        mListView.invalidateViews();
	}
	
	protected void removePlayer(int which){
		mModerator.removePlayer(which);

		//only allow starting when the player count is within the game's limits.
		if(mModerator.getNumPlayers() >= mMinPlayers && mModerator.getNumPlayers() <= mMaxPlayers){
			mStartButton.setClickable(true);
			mStartButton.setEnabled(true);
		}else{
			Toast toast = Toast.makeText(this, "This game only supports " + mMinPlayers + " to " + mMaxPlayers + " players.", Toast.LENGTH_SHORT);
			toast.show();
			mStartButton.setClickable(false);
			mStartButton.setEnabled(false);
		}
		mAdapter.players = mModerator.getAllPlayers();
        mListView.invalidateViews();
	}

	public void onClick(View v) {
		if(v.getId() == mAddButton.getId()){
			addPlayer();
		}
		if(v.getId() == mStartButton.getId()){
			try{
				// Hides the keyboard before finish() so it does not stay on screen.
				mInputMgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				finish();
				//the game activity is looked up by its class name.
				Intent intent = new Intent(this, Class.forName(mGameToPlay));
				// Packs the moderator's players into the intent so the game can rebuild them.
				intent = mModerator.packPlayerData(intent, 3);
				startActivityForResult(intent,0);
			} catch(ClassNotFoundException cnfe){
				cnfe.printStackTrace();
			}
		}
	}
	
	private void addPlayer(){

		// The name is taken as typed, so an empty or repeated name is added as it is.
		Player player = new Player();
		player.setName(mEditText.getText().toString());
		mModerator.addPlayerToEnd(player);
		mAdapter.players = mModerator.getAllPlayers();
        mListView.invalidateViews();
		// Suggests the next default name: after two players the field shows "Player 3", already
		// selected so typing replaces it.
		mEditText.setText("Player " + (mModerator.getNumPlayers()+1));
        mEditText.setSelection(0, mEditText.length());//force select so that user doesn't have to
        
        //only allow starting when the player count is within the game's limits.
		if(mModerator.getNumPlayers() >= mMinPlayers && mModerator.getNumPlayers() <= mMaxPlayers){
			mStartButton.setClickable(true);
			mStartButton.setEnabled(true);
		}else{
			Toast toast = Toast.makeText(this, "This game only supports " + mMinPlayers + " to " + mMaxPlayers + " players.", Toast.LENGTH_SHORT);
			toast.show();
			mStartButton.setClickable(false);
			mStartButton.setEnabled(false);
		}
	}

	/**
	 * Returns true only for the Next and Previous actions it handles, so other actions keep their
	 * default behavior.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;

		Log.d("PlayerWizardActivity","Got an editor action event with id " + actionId);
		if(actionId == EditorInfo.IME_ACTION_NEXT){
			addPlayer();
			result = true;
		}else if(actionId == EditorInfo.IME_ACTION_PREVIOUS){
			// Previous adds the player like Next and then also closes the keyboard.
			addPlayer();
			mInputMgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			result = true;
		}

		return result;
	}
}
