/*
 * Lists the selectable die kinds, each pairing a mesh data file with a face image prefix. A static
 * map filled once at class load holds each constant's declaration position, so callers can turn a
 * die into an int for saved state, turn it back, or step to the next kind.
 */
package com.calvorio.games.popdice.dice;

import java.util.EnumMap;
import java.util.Map;

public enum DiceCollection {

	DIE_STANDARD_WHITE("die_std_white.xml", "die_std_face"),
	DIE_STANDARD_RED("die_std_red.xml", "die_std_red_face"),
	DIE_STANDARD_BLACK("die_std_black.xml", "die_std_black_face");

	private final String dataFile;
	private final String faceImagePrefix;

	/** Keep track of the order the dice is defined with. */
	private static Map<DiceCollection, Integer> diceMap = new EnumMap<DiceCollection, Integer>(DiceCollection.class);

	static {
		int index = 0;
		DiceCollection diceValues[] = values();
		for (DiceCollection dice : diceValues)
			diceMap.put(dice, index++);
	}

	DiceCollection(String dataFile, String imagePrefix) {
		this.dataFile = dataFile;
		this.faceImagePrefix = imagePrefix;
	}

	public String dataFile() {
		return dataFile;
	}

	public String faceImagePrefix() {
		return faceImagePrefix;
	}

	public static DiceCollection getNext(DiceCollection die) {
		int count = DiceCollection.values().length;
		// Wraps past the last constant: for DIE_STANDARD_BLACK, index 2 + 1 = 3 reaches the count
		// of 3, so the first die comes back.
		if (getIndexOfDie(die) + 1 >= count)
			return getDieByIndex(0);
		else
			return DiceCollection.getDieByIndex(getIndexOfDie(die) + 1);
	}

	public static int getIndexOfDie(DiceCollection die) {
		return diceMap.get(die);
	}

	public static DiceCollection getDieByIndex(int index) {
		return DiceCollection.values()[index];
	}
}
