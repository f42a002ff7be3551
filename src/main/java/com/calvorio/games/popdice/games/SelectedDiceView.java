/*
 * Shows a row of dice as one-row grid of face images over a colored strip that is red while dice
 * roll and green otherwise, and lets the player pick dice by tapping. The outer layout forwards
 * its calls to an inner grid, which keeps two parallel arrays indexed by die position: rolls holds
 * the last rolled face, with -1 drawn as a blank die, and selectedDice holds the face of a picked
 * die or 0. Taps are ignored while rolling; otherwise a face moves between the arrays once an
 * optional listener approves. The adapter redraws each cell from those arrays, opaque when picked
 * and faded otherwise, so both arrays must stay the same length.
 */
package com.calvorio.games.popdice.games;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * A view that contains the popper (the state image TextView) and a DiceGridView. The popper's color
 * shows whether the dice are currently rolling.
 */
public class SelectedDiceView extends RelativeLayout {
	
	private TextView popperStateView;
	private DiceGridView mDiceGridView;

	public SelectedDiceView(Context context) {
		super(context);
		
		popperStateView = new TextView(context);
		// Starts green, the same color setRolling(false) gives.
		popperStateView.setBackgroundColor(Color.argb(110, 45, 230, 45));
		popperStateView.setMinHeight(85);
		popperStateView.setMinWidth(520);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        popperStateView.setLayoutParams(params);
        addView(popperStateView);
        
        // Neither child has position rules, so both sit at the top-left; the grid is added second,
        // so it draws over the strip, inset by its 5-pixel margins.
        mDiceGridView = new DiceGridView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 0);
        mDiceGridView.setLayoutParams(params);
        addView(mDiceGridView);
	}
	
	public void setSelectedDiceClickListener(SelectedDiceClickListener listener) {
		mDiceGridView.setSelectedDiceClickListener(listener);
	}
	
	public void setSelectedDice(int[] selection) {
		mDiceGridView.setSelectedDice(selection);
	}
	
	public void setDieSelection(int die, boolean selected) {
		mDiceGridView.setDieSelection(die, selected);
	}
	
	/**
	 * Returns the grid's own array, not a copy, so changes by the caller change the view's state.
	 */
	public int[] getSelectedDice() {
		return mDiceGridView.getSelectedDice();
	}

	public void setDieImagePrefix(int die, String image) {
		mDiceGridView.setDieImagePrefix(die, image);
	}
	
	public void setRolls(int[] rolls) {
		mDiceGridView.setRolls(rolls);
	}
	
	public int[] getRolls() {
		return mDiceGridView.getRolls();
	}
	
	/**
	 * Merges both arrays per position, preferring a positive roll, else the selected face.
	 * Example: rolls {3, 0, -1} and selections {0, 5, 0} give {3, 5, 0}. Assumes selections is at
	 * least as long as rolls.
	 */
	public int[] getCompleteRolls() {
		int[] rolls = mDiceGridView.getRolls();
		int[] selections = mDiceGridView.getSelectedDice();
		
		int[] completeRolls = new int[rolls.length];
		for (int i = 0; i < rolls.length; ++i) {
			if (rolls[i] > 0) {
				completeRolls[i] = rolls[i];
			}
			else {
				completeRolls[i] = selections[i];
			}
		}
		return completeRolls;
	}
	
	public void setNumDice(int numDice) {
		int currentNumDice = mDiceGridView.getRolls().length;
		Log.d("SelectedDiceView", "Current numColumns: " + currentNumDice + " Requested numDice:" + numDice);
		mDiceGridView.setNumDice(numDice);
		// Each die column is 75 pixels wide, so the right margin grows by 75 for each die removed.
		// Example: going from 5 to 3 dice adds 150; going from 0 to 5 subtracts 375.
		int adjustment = ((currentNumDice - numDice) * 75);
		Log.d("SelectedDiceView", "Adjustment:" + adjustment);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		// Layout params are null until the view is attached to a parent, so no margin change
		// happens before then.
		if (params != null) {
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin+adjustment, params.bottomMargin);
		}
	}

	public void setRolling(boolean rolling) {
		mDiceGridView.setRolling(rolling);
		if (rolling) {
            popperStateView.setBackgroundColor(Color.argb(110, 230, 45, 45));            
		}
		else {
            popperStateView.setBackgroundColor(Color.argb(110, 45, 230, 45));
		}
	}
	
	public void clearSelections() {
		mDiceGridView.clearSelections();
	}

	private class DiceGridView extends GridView {
		
		/**
		 * A value of -1 means a blank die; a positive value is a rolled face; setDieSelection can
		 * also leave 0 here.
		 */
		private int[] rolls = new int[0];
		/**
		 * 0 means not picked; a positive value is the face of a picked die.
		 */
		private int[] selectedDice = new int[0];
		private boolean rolling = false;
		
		private AssetManager assetMgr;

		private SelectedDiceClickListener mClickListener;
		/**
		 * Indexed by die position, so only positions 0 to 5 have a prefix.
		 */
		private String[] mDieImagePrefixes = new String[]{"die_std_face", "die_std_face", "die_std_face", "die_std_face", "die_std_face", "die_std_face"};
		
		private ImageAdapter imageAdapter;

	    public DiceGridView(Context context) {
	        super(context);
	        setLongClickable(true);
	        setGravity(Gravity.CENTER_HORIZONTAL);
	        setColumnWidth(75);
	        setHorizontalSpacing(0);
	        setStretchMode(NO_STRETCH);
	        setBackgroundColor(Color.BLACK);
	        setSelector(new ColorDrawable(Color.TRANSPARENT));
	        assetMgr = context.getAssets();
	        // Runs while imageAdapter is still null, so setRolls only stores the empty arrays; the
	        // adapter is then built on that empty rolls array.
	        setNumDice(0);
	        
	        imageAdapter = new ImageAdapter(context, rolls);
	        setAdapter(imageAdapter);

	        setOnItemLongClickListener(new OnItemLongClickListener() {
	        	
				@Override
				public boolean onItemLongClick(AdapterView<?> parentAdapter, View view, int position, long id) {
					if (!rolling) {
						ImageView imageView;
						boolean longClickIsSelection = false;
						// The listener learns whether the die is currently picked, but only a
						// picked die is changed below.
						if (selectedDice[position] > 0) {
							longClickIsSelection = true;
						}
						boolean okToToggle = true;
						if (mClickListener != null) {
							okToToggle = mClickListener.onDiceLongClick(position, longClickIsSelection);
						}
						if (okToToggle) {
							// A long click only releases a selected die back to the rolls
							if (selectedDice[position] > 0) {
								rolls[position] = selectedDice[position];
								selectedDice[position] = 0;
								int faceToShow = rolls[position];
								try {
									Bitmap b;
									imageView = (ImageView) view;
									if (faceToShow == -1) {
										b = BitmapFactory.decodeStream(assetMgr.open("die_face_blank.jpg"));
									}
									else {
										b = BitmapFactory.decodeStream(assetMgr.open(mDieImagePrefixes[position] + "_" + faceToShow + ".jpg"));
									}
									imageView.setImageBitmap(b);
									// Alpha 77 fades the die to mark it as unpicked, matching
									// getView.
									imageView.setAlpha(77);
								} 
								catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Always consuming the long press stops a plain click from also firing, even
					// when nothing changed.
					return true;
				}
	            
	        });
	        setOnItemClickListener(new OnItemClickListener() {
	            
				@Override
				public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
					if (!rolling) {
						ImageView imageView;
						Bitmap bitmap;
						// A blank die (-1) cannot be picked or released by a tap.
						if (rolls[position] != -1) {
							boolean clickIsSelection = false;
							if (selectedDice[position] == 0) {
								clickIsSelection = true;
							}
							boolean okToToggle = true;
							if (mClickListener != null) {
								okToToggle = mClickListener.onDiceClick(position, clickIsSelection);
							}
							if (okToToggle) {
								if (selectedDice[position] == 0) {
									// The roll keeps its face here, unlike setDieSelection, which
									// sets it to 0.
									selectedDice[position] = rolls[position];
									int faceToShow = selectedDice[position];
									try {
										imageView = (ImageView) view;
										// Builds the asset name from prefix and face; with the
										// default prefix, face 4 opens "die_std_face_4.jpg".
										bitmap = BitmapFactory.decodeStream(assetMgr.open(mDieImagePrefixes[position] + "_" + faceToShow + ".jpg"));
										imageView.setImageBitmap(bitmap);
										imageView.setAlpha(255);
									} 
									catch (IOException e) {
										e.printStackTrace();
									}
								}
								else {
									rolls[position] = selectedDice[position];
									selectedDice[position] = 0;
									int faceToShow = rolls[position];
									try {
										Bitmap b;
										imageView = (ImageView) view;
										if (faceToShow == -1) {
											b = BitmapFactory.decodeStream(assetMgr.open("die_face_blank.jpg"));
										}
										else {
											b = BitmapFactory.decodeStream(assetMgr.open(mDieImagePrefixes[position] + "_" + faceToShow + ".jpg"));
										}
										imageView.setImageBitmap(b);
										imageView.setAlpha(77);
									} 
									catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			});
			
		}

		public void setSelectedDiceClickListener(SelectedDiceClickListener listener) {
			mClickListener = listener;
		}
		
	    public void setNumDice(int numDice) {
	    	// Existing entries are kept by position and the tail is cut or padded. Example:
	    	// growing from 2 to 4 dice keeps the first two, and the new two roll -1 (blank) and
	    	// are unpicked.
	    	int[] newRolls = new int[numDice];
	    	int[] newSelectedDice = new int[numDice];
	        for (int i = 0; i < numDice; ++i) {
	        	if (i < rolls.length) {
	        		newRolls[i] = rolls[i];
	        	}
	        	else {
	        		newRolls[i] = -1;
	        	}
	        }
	        for (int i = 0; i < numDice; ++i) {
	        	if (i < selectedDice.length) {
	        		newSelectedDice[i] = selectedDice[i];
	        	}
	        	else {
	        		newSelectedDice[i] = 0;
	        	}
	        }
	        // Assigned before setRolls triggers a redraw, so getView never reads a selection array
	        // shorter than the new rolls.
	        selectedDice = newSelectedDice;
	        setRolls(newRolls);
	        // One column per die keeps the dice in a single row.
	        setNumColumns(numDice);
	    }

		public int[] getSelectedDice() {
			return selectedDice;
		}

		public void setSelectedDice(int[] selectedDice) {
			// Keeps the caller's array itself; it must be as long as rolls, because getView and
			// the click handlers index it by position.
			this.selectedDice = selectedDice;
	        if (imageAdapter != null) {
	            imageAdapter.notifyDataSetChanged();
	        }
		}

		/**
		 * The die must be a valid position in both arrays; no range check is made.
		 */
		public void setDieSelection(int die, boolean selected) {
			if (selected) {
				// Selecting moves the face into selectedDice and leaves a roll of 0, not -1, so
				// the die is not drawn as blank.
				selectedDice[die] = rolls[die];
				rolls[die] = 0;
			}
			else {
				// Releasing puts the picked face back as the roll; a die picked by tap keeps its
				// face in rolls anyway, so this matters for dice picked through this method.
				rolls[die] = selectedDice[die];
				selectedDice[die] = 0;
			}
	        if (imageAdapter != null) {
	            imageAdapter.notifyDataSetChanged();
	        }
		}

		public void setDieImagePrefix(int die, String image) {
			mDieImagePrefixes[die] = image;
			// Also called from worker threads, so the cells are redrawn on the UI thread.
			post(new Runnable() {
				public void run() {
					imageAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Returns the live array, so callers see later taps and can change it.
		 */
		public int[] getRolls() {
			return rolls;
		}

		public void setRolls(int[] lastRoll) {
			// The adapter gets the same array too, because its count comes from its own reference,
			// which must follow the new length.
			this.rolls = lastRoll;
	        if (imageAdapter != null) {
	        	imageAdapter.setRollResults(rolls);
	            imageAdapter.notifyDataSetChanged();
	        }
		}

		public void setRolling(boolean rolling) {
			this.rolling = rolling;
		}

		public void clearSelections() {
			// Every die ends unpicked and blank, whatever it showed before.
			for (int i = 0; i < selectedDice.length; ++i) {
				selectedDice[i] = 0;
				rolls[i] = -1;
			}
	        if (imageAdapter != null) {
	            imageAdapter.notifyDataSetChanged();
	        }
		}
		
	    /**
	     * Takes its cell count from rollResults, but getView reads faces from the grid's rolls,
	     * selectedDice and prefix fields.
	     */
	    private class ImageAdapter extends BaseAdapter {
	        private Context mContext;
	        private int[] rollResults;

	        public ImageAdapter(Context c, int[] rolls) {
	            mContext = c;
	            // At construction this is the grid's current rolls array; setRolls keeps the two
	            // references in step afterwards.
	            rollResults = rolls;
	        }

	        public int getCount() {
	            return rollResults.length;
	        }

	        public Object getItem(int position) {
	            return null;
	        }

	        public long getItemId(int position) {
	            return 0;
	        }
	        
	        public void setRollResults(int[] results) {
	        	this.rollResults = results;
	        }

			public View getView(int position, View convertView, ViewGroup parent) {
	            Bitmap bitmap;
	            ImageView imageView;
	            if (convertView == null) {
	            	imageView = new ImageView(mContext);
		            // The 75-pixel cell matches the grid's column width and the per-die step in
		            // SelectedDiceView.setNumDice.
		            imageView.setLayoutParams(new GridView.LayoutParams(75, 75));
		            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            imageView.setPadding(8, 8, 8, 8);
	            }
	            else {
	            	// A reused cell gets its bitmap and alpha overwritten below, so no state from
	            	// its old position remains unless the asset fails to open.
	            	imageView = (ImageView) convertView;
	            }
	            try {
					// Selected dice are drawn opaque, unselected ones faded
					if (selectedDice[position] > 0) {
						int faceToShow = selectedDice[position];
						bitmap = BitmapFactory.decodeStream(assetMgr.open(mDieImagePrefixes[position] + "_" + faceToShow + ".jpg"));
						imageView.setAlpha(255);
					}
					else {
						// This branch also covers a roll of 0 from setDieSelection, which is
						// looked up as face 0 rather than drawn blank.
						int faceToShow = rolls[position];
						if (faceToShow == -1) {
							bitmap = BitmapFactory.decodeStream(assetMgr.open("die_face_blank.jpg"));
						}
						else {
							bitmap = BitmapFactory.decodeStream(assetMgr.open(mDieImagePrefixes[position] + "_" + faceToShow + ".jpg"));
						}
						imageView.setAlpha(77);
					}
		            imageView.setImageBitmap(bitmap);
				} 
	            catch (IOException e) {
					// On a missing asset the cell is returned without a new bitmap, keeping the
					// old image if it is a reused cell, or empty if it is new.
					e.printStackTrace();
				}
	            return imageView;
	        }

	    }

	}

}
