/*
 * Callbacks for tap and long press on a selected die.
 */
package com.calvorio.games.popdice.games;

public interface SelectedDiceClickListener {
	public boolean onDiceClick(int selectIndex, boolean isAdded);
	
	public boolean onDiceLongClick(int selectIndex, boolean isAdded);
}
