/*
 * Shows a full-screen landscape launcher: a background image with a three-column grid of icons
 * read from assets, where tapping an icon starts another activity by its explicit class name.
 * onCreate sizes the grid from the display's shorter and longer sides and then builds the nested
 * GridView subclass. That subclass's adapter loads the icon files in array order, and its click
 * listener maps each grid position to a target activity. For the player wizard it also passes the
 * game class and the player limits as extras. The asset manager lives in a static field set in
 * onCreate, and the adapter opens every icon through it.
 */
package com.calvorio.games.popdice.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvorio.games.popdice.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * First Activity allows to select the desired game/controller
 */
public class GameSelector extends Activity {

	/**
	 * Grid of game icons, built once in onCreate; it also owns the click handling that launches
	 * each screen.
	 */
	private GameListView mGameListView;
    /**
     * Static so the nested adapter can reach it without a context; it is reassigned on every
     * onCreate.
     */
    private static AssetManager assetMgr;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  	  
        //Silence the titlebar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //And the status
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	  
    	//Declare our orientation
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	// Stored before the grid is created, because the adapter opens each icon through this
    	// static reference whenever a cell is drawn.
    	assetMgr = this.getResources().getAssets();
       
    	//Declare our layout
    	RelativeLayout parentLayout = new RelativeLayout(this);
     
    	// This one params object is shared by the root layout and the background view, so both
    	// fill the whole screen.
    	RelativeLayout.LayoutParams layoutParams = 
            new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, 
            		                         RelativeLayout.LayoutParams.MATCH_PARENT );
    	parentLayout.setLayoutParams(layoutParams); 

    	ImageView backgroundView = new ImageView(this);
    	backgroundView.setBackgroundDrawable(getResources().getDrawable(R.drawable.popdice_splash_bw));
    	backgroundView.setLayoutParams(layoutParams);
    	 
    	// The display size is reduced to its shorter and longer sides, so the layout math does not
    	// depend on which side the display reports as width.
    	int portraitWidth = getPortraitWidth();
    	int portraitHeight = getPortraitHeight();
    	
    	// Worked example for a 480x800 display: portraitWidth is 480 and portraitHeight is 800, so
    	// icons are 172 pixels square (480 * .36 = 172.8, truncated). The left margin is 60 (800 *
    	// .075) and the top margin is 168 (480 * .35). In landscape the long side runs across the
    	// screen, which is why the horizontal margin comes from portraitHeight.
    	int icon_width = (int) (portraitWidth*.36f);
    	int x_origin = (int) (portraitHeight*.075f);
    	int y_origin = (int) (portraitWidth*.35f);
    	mGameListView = new GameListView(this, icon_width);
    	RelativeLayout.LayoutParams glParams = 
                new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, 
                		                         RelativeLayout.LayoutParams.MATCH_PARENT );
    	glParams.setMargins(x_origin, y_origin, 0, 0);
    	mGameListView.setLayoutParams(glParams);
    	mGameListView.setNumColumns(3);
    	
    	//Determine the appropriate width
    	int gvColumnWidth = (portraitHeight - (int)(portraitWidth*.15f));
    	// Each column gets a third of the long side minus 15% of the short side: for 480x800 that
    	// is (800 - 72) / 3 = 242 pixels. That is wider than a 172-pixel icon, so each column
    	// leaves space around its icon.
    	gvColumnWidth = gvColumnWidth / 3;
    	mGameListView.setColumnWidth(gvColumnWidth);
    	mGameListView.setHorizontalScrollBarEnabled(false);
    	mGameListView.setVerticalScrollBarEnabled(false);
    	
    	parentLayout.addView(backgroundView);
    	parentLayout.addView(mGameListView);
    	
    	setContentView(parentLayout);      
    }
	
	/**
	 * Returns the smaller display dimension; on a square display both helpers return the same
	 * value.
	 */
	private int getPortraitWidth() {
	    int width = getWindowManager().getDefaultDisplay().getWidth();
	    int height = getWindowManager().getDefaultDisplay().getHeight();

	    return width>height?height:width;
	}
	
	/**
	 * Returns the larger display dimension, the counterpart of getPortraitWidth.
	 */
	private int getPortraitHeight() {
	    int width = getWindowManager().getDefaultDisplay().getWidth();
	    int height = getWindowManager().getDefaultDisplay().getHeight();

	    return width<height?height:width;
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Inner class of the activity, so its listener can start new screens through GameSelector.this
	 * and its adapter can read the icon array.
	 */
	private class GameListView extends GridView {
		
		private ImageAdapter imageAdapter;
		
		public GameListView(Context context, int iconSize) {
			super(context);
			
			imageAdapter = new ImageAdapter(GameSelector.this, iconSize);
			this.setAdapter(imageAdapter);
			// A transparent selector removes the default highlight drawn behind a pressed or
			// selected icon.
			this.setSelector(new ColorDrawable(Color.TRANSPARENT));
			
			//Event handling
	    	this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		  @Override
	 	         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    			 // Positions follow the mGameIconFiles order: 0 is the free roller, 1 is the
	    			 // Yacht player wizard, 2 is the settings page, 3 and 4 the Pig and Left Right
	    			 // Center player wizards. Reordering the array without
	    			 // changing these branches makes an icon open the wrong screen.
	    			 if (position==0) {
	    				 // An explicit package and class name starts the target directly; the free
	    				 // roller gets no extras.
	    				 Intent gameIntent = new Intent();
	    				 gameIntent.setClassName("com.calvorio.games.popdice", 
	    				                                 "com.calvorio.games.popdice.games.FreeRoller");
	    				 GameSelector.this.startActivity(gameIntent);
	    			 } else if ( position==1) {
	    				 Intent gameIntent = new Intent();
	    				 gameIntent.setClassName("com.calvorio.games.popdice", 
	    				   	 	                         "com.calvorio.games.popdice.games.PlayerWizardActivity");
	    				 // The game class name and the player bounds travel as extras to the
	    				 // shared wizard activity, so one wizard serves every game.
	    				 gameIntent.putExtra("game", "com.calvorio.games.popdice.games.Yacht");
	    				 gameIntent.putExtra("minPlayers", 1);
	    				 gameIntent.putExtra("maxPlayers", 4);
	    				 GameSelector.this.startActivity(gameIntent);
	    			 } else if ( position==2) {
	    				////////////////////////
	    	        	//Go to the settings page.
	    	        	////////////////////////
	    				 Intent settingsIntent = new Intent();
	    				 settingsIntent.setClassName("com.calvorio.games.popdice", "com.calvorio.games.popdice.DiceSettings");
	    				 GameSelector.this.startActivity(settingsIntent);
	    			 } else if ( position==3 || position==4) {
	    				 // Pig takes 1 to 4 players, as Yacht; Left Right Center at least 2, since its
	    				 // chips go to the neighbours.
	    				 Intent gameIntent = new Intent();
	    				 gameIntent.setClassName("com.calvorio.games.popdice", 
	    				   	 	                         "com.calvorio.games.popdice.games.PlayerWizardActivity");
	    				 gameIntent.putExtra("game", position==3 ? "com.calvorio.games.popdice.games.Pig"
	    						 : "com.calvorio.games.popdice.games.LeftRightCenter");
	    				 gameIntent.putExtra("minPlayers", position==3 ? 1 : 2);
	    				 gameIntent.putExtra("maxPlayers", 4);
	    				 GameSelector.this.startActivity(gameIntent);
	    			 }
	    		  }
			});
		}
		
		//Order is important here
		private String[] mGameIconFiles = {
	        	 	                 	  "game_freeroll.png",
	        	 	                 	  "game_yacht.png",
	    	        	 	              "settings.png",
	    	        	 	              "game_pig.png",
	    	        	 	              "game_lrc.png"
	                 	 };

		/**
		 * One cell per icon file; items carry no data (getItem returns null, getItemId returns 0),
		 * so the click listener can only tell cells apart by position.
		 */
		private class ImageAdapter extends BaseAdapter {
			private Context mContext;
			private int mImageSize;
	
			public ImageAdapter(Context c, int imageSize) {
				mContext = c;
				mImageSize = imageSize;
			}
	
			public int getCount() {
				return mGameIconFiles.length;
			}
	
			public Object getItem(int position) {
				return null;
			}
	
			public long getItemId(int position) {
				return 0;
			}
	
			// create a new ImageView for each item referenced by the Adapter
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView;
				// A recycled view already has its size and scale type, so only new views are set
				// up here.
				if (convertView == null) {
					// if it's not recycled, initialize some attributes
					imageView = new ImageView(mContext);
					// AbsListView params are needed because the parent is a GridView; each icon is
					// mImageSize square and center-cropped to fill it.
					imageView.setLayoutParams(new AbsListView.LayoutParams(mImageSize, mImageSize));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            } else {
	                imageView = (ImageView) convertView;
	            }
				Bitmap bitmap = null;
				try {
					// The asset name comes from mGameIconFiles[position], so the icon order must
					// match the position branches in onItemClick. On IOException the stack trace
					// is printed and the view is returned without a new bitmap.
					InputStream stream = assetMgr.open(GameListView.this.mGameIconFiles[position]);
					// The asset is decoded on every getView call, so rebinding a cell decodes its
					// icon again; the stream is closed right after decoding.
					bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					imageView.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return imageView;
	        }
	    }
	}
}
