package com.calvorio.games.popdice;

import android.preference.PreferenceManager;
import android.widget.GridView;

import com.calvorio.games.popdice.dice.Die;
import com.calvorio.games.popdice.games.FreeRoller;
import com.calvorio.games.popdice.games.SelectedDiceView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FreeRollTest extends AppTest {

	private static Die[] dice() {
		return (Die[]) field(null, DiceRenderer.class, "dice");
	}

	/**
	 * The red part of die i's colour: white 0.95, red 0.8, black 0.08.
	 */
	private static float red(int i) {
		return dice()[i].getMesh().getMaterial("Material").getDiffuse()[0];
	}

	private static void longPress(GridView strip, int position) {
		strip.getOnItemLongClickListener().onItemLongClick(strip, strip.getChildAt(position), position, 0);
	}

	private static int numDicePreference(FreeRoller roller) {
		return PreferenceManager.getDefaultSharedPreferences(roller).getInt("numDice", -1);
	}

	@Test
	public void minusAndPlusChangeTheCountWithinOneToSixKeepingTheFirstDice() {
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		SelectedDiceView strip = find(roller, SelectedDiceView.class);
		Die first = dice()[0];
		for (int i = 0; i < 4; i++) {
			roller.findViewById(67).performClick();
		}
		assertEquals(6, dice().length);
		assertEquals(6, strip.getRolls().length);
		assertEquals(6, numDicePreference(roller));
		assertSame(first, dice()[0]);
		for (int i = 0; i < 6; i++) {
			roller.findViewById(66).performClick();
		}
		assertEquals(1, dice().length);
		assertEquals(1, strip.getRolls().length);
		assertEquals(1, numDicePreference(roller));
		assertSame(first, dice()[0]);
	}

	@Test
	public void aLongPressCyclesTheDieColourWhichFreeRollKeepsOnRecreation() {
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		GridView strip = find(roller, GridView.class);
		waitFor("the strip to be laid out", () -> strip.getChildCount() == 3);
		float[] expected = { 0.8f, 0.08f, 0.95f };
		for (float colour : expected) {
			longPress(strip, 0);
			assertEquals(colour, red(0), 0f);
		}
		longPress(strip, 1);
		assertEquals(0.8f, red(1), 0f);

		recreate(roller);
		assertEquals(0.95f, red(0), 0f);
		assertEquals(0.8f, red(1), 0f);
		assertEquals(0.95f, red(2), 0f);
	}

	@Test
	public void helpShowsTheRulesAndSettingsOpensTheSettingsScreen() {
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		roller.findViewById(65).performClick();
		assertTrue(dialogPage().contains("Free Roll"));
		roller.findViewById(68).performClick();
		assertEquals(DiceSettings.class.getName(), nextStarted(roller).getComponent().getClassName());
		shadowOf(roller).clickMenuItem(R.id.settings);
		assertEquals(DiceSettings.class.getName(), nextStarted(roller).getComponent().getClassName());
	}
}
