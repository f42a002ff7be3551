/*
 * Plays Pig and Left Right Center end to end: players are entered through the player wizard
 * reached from the home screen icons, rolls are fed in with fixed faces, and scores are read from
 * the game moderator's private field. The Pig test follows a hold, a single one, double ones and a
 * win at one hundred. The Left Right Center test follows chips passing left, right and to the
 * centre, a turn skipping a player with no chips, the dice count kept over pause and resume, and
 * the end when one player holds the only chips left.
 */
package com.calvorio.games.popdice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvorio.games.popdice.games.GameModerator;
import com.calvorio.games.popdice.games.LeftRightCenter;
import com.calvorio.games.popdice.games.Pig;
import com.calvorio.games.popdice.games.PlayerWizardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PigAndLeftRightCenterTest extends AppTest {

	/**
	 * Icon positions follow the home screen order, 3 for Pig and 4 for Left Right Center; the
	 * generic return type lets each caller take the game as its own class.
	 */
	private <T extends Activity> T play(int icon, String... names) {
		PlayerWizardActivity wizard = PlayerSetupTest.openWizard(this, icon);
		for (String name : names) {
			PlayerSetupTest.add(wizard, name);
		}
		return start(PlayerSetupTest.startGame(wizard));
	}

	private static int[] chips(Activity game) {
		// Reads the private mModerator by reflection; for Pig the array holds points, for Left
		// Right Center chips.
		return ((GameModerator) field(game, "mModerator")).getAllPlayerScores();
	}

	private static String heading(Pig pig) {
		return ((TextView) find(pig, TextView.class)).getText().toString();
	}

	@Test
	public void pigAddsEachRollAndPassesOnOnesUntilOneHundredWins() {
		Pig pig = play(3, "Ann", "Bob");
		assertEquals("Ann's roll.", heading(pig));
		assertTrue(dialogPage().contains("Tips"));
		// Ticking the box in the tips dialog turns off displayInstruction, which is read with a
		// true default so a missing key would fail.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(pig).getBoolean("displayInstruction", true));

		reportRoll(pig, 3, 5);
		// 3 + 5 = 8 is counted at once and the next roll adds 6 + 2 for 16, so the score includes
		// the running turn.
		assertEquals(8, chips(pig)[0]);
		reportRoll(pig, 6, 2);
		assertEquals(16, chips(pig)[0]);
		// Hold keeps the points and passes the turn.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Bob's roll.", heading(pig));

		reportRoll(pig, 4, 4);
		// Bob's 4 + 4 = 8 is lost because a single 1 drops the whole turn.
		reportRoll(pig, 1, 6);
		// A single one drops the turn's points and passes.
		assertEquals(0, chips(pig)[1]);
		assertEquals("Ann's roll.", heading(pig));
		// Ann's banked 16 goes back to 0, so double ones clear more than the turn.
		reportRoll(pig, 1, 1);
		// Double ones wipe the score.
		assertEquals(0, chips(pig)[0]);
		assertEquals("Bob's roll.", heading(pig));

		// Eight double sixes give Bob 8 x 12 = 96, and 2 + 2 reaches exactly 100, which ends the
		// game.
		for (int i = 0; i < 8; i++) {
			reportRoll(pig, 6, 6);
		}
		assertEquals(96, chips(pig)[1]);
		reportRoll(pig, 2, 2);
		assertTrue(dialogPage().contains("Victory: Congratulations Bob"));

		shadowOf(pig).clickMenuItem(R.id.settings);
		assertEquals(DiceSettings.class.getName(), nextStarted(pig).getComponent().getClassName());
		pauseAndResume(pig);
	}

	@Test
	public void leftRightCenterPassesChipsSkipsEmptyHandsKeepsTheDiceOnResumeAndTheLastHolderWins() {
		LeftRightCenter game = play(4, "Ann", "Bob", "Cid");
		assertEquals(3, chips(game)[0]);
		assertEquals(3, chips(game)[1]);
		assertEquals(3, chips(game)[2]);
		GameModerator moderator = (GameModerator) field(game, "mModerator");

		// Ann: 1 to the previous player (Cid), 2 to the centre, 5 to the next (Bob).
		reportRoll(game, 1, 2, 5);
		assertEquals(0, chips(game)[0]);
		assertEquals(4, chips(game)[1]);
		assertEquals(4, chips(game)[2]);
		assertEquals(1, moderator.getCurrentPlayerIndex());

		// Bob's three 2s send three of his four chips to the centre, leaving him one.
		reportRoll(game, 2, 2, 2);
		assertEquals(2, moderator.getCurrentPlayerIndex());
		// Cid: three chips to the centre; Ann has none, so the turn goes to Bob, with one die.
		reportRoll(game, 2, 2, 2);
		assertEquals(1, moderator.getCurrentPlayerIndex());
		DiceGameSurfaceView table = find(game, DiceGameSurfaceView.class);
		// Bob holds one chip, so one die is thrown for his turn.
		assertEquals(1, field(table.mRenderer, "numdice"));
		// Leaving for another screen and coming back keeps Bob's one die.
		pauseAndResume(game);
		assertEquals(1, field(table.mRenderer, "numdice"));

		// Bob gives his last chip away: Cid alone holds chips and wins.
		reportRoll(game, 5);
		// Bob's 5 passes his only chip to Cid, who then holds 1 + 1 = 2 while Ann and Bob hold
		// none.
		assertEquals(2, moderator.getCurrentPlayerIndex());
		assertTrue(dialogPage().contains("Scoreboard"));
		boolean victory = false;
		// The victory text is searched for in every shown dialog's web view, so the check holds
		// whichever dialog carries it.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			victory |= dialog.isShowing() && shadowOf(find(dialog.getWindow().getDecorView(), android.webkit.WebView.class))
					.getLastLoadData().data.contains("Victory: Congratulations Cid");
		}
		assertTrue(victory);

		shadowOf(game).clickMenuItem(R.id.settings);
		assertEquals(DiceSettings.class.getName(), nextStarted(game).getComponent().getClassName());
	}
}
