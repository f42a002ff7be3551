/*
 * Plays Yacht with fixed dice to check category scoring, held dice, the upper-section bonus, turn
 * passing on submit, state kept across recreation, and that cancel clears a pick. The game starts
 * straight from an intent carrying the player names, the scorecard opens by clicking view 66 and
 * is read from the latest dialog, and cells are addressed by an id built from row and player.
 * Submit and cancel are the dialog's positive and negative buttons, so each turn runs roll, open
 * card, tap a cell, then submit.
 */
package com.calvorio.games.popdice;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.calvorio.games.popdice.games.GameModerator;
import com.calvorio.games.popdice.games.Yacht;
import com.calvorio.games.popdice.games.YachtScorecard;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class YachtTest extends AppTest {

	// Scorecard rows.
	private static final int SIXES = 6, BONUS = 7, THREE_KIND = 8, FOUR_KIND = 9, FULL_HOUSE = 10,
			SMALL_STRAIGHT = 11, BIG_STRAIGHT = 12, YACHT = 13, CHANCE = 14, TOTAL = 15;

	private Yacht yacht(String... players) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Yacht.class);
		// PLAYER_LIST is the same extra the wizard's start intent carries, so the wizard is not
		// needed here.
		intent.putStringArrayListExtra("PLAYER_LIST", new ArrayList<>(Arrays.asList(players)));
		return start(intent);
	}

	private static YachtScorecard scorecard(Yacht yacht) {
		yacht.findViewById(66).performClick();
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), YachtScorecard.class);
	}

	/**
	 * Taps a cell of the scorecard as a player does and returns what it then shows.
	 */
	private static String tap(YachtScorecard card, int row, int player) {
		// Cell ids are row * 10 + player + 1: full house for the first player is 101, chance for
		// the second is 142. Rows 1 to 6 score the matching face, so three 3s in row 3 give 9.
		card.findViewById(row * 10 + player + 1).performClick();
		return cell(card, row, player);
	}

	private static String cell(YachtScorecard card, int row, int player) {
		return ((TextView) card.findViewById(row * 10 + player + 1)).getText().toString();
	}

	private static void submit() {
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void eachCategoryScoresTheDiceAndOnlyOneCountsPerTurn() {
		Yacht yacht = yacht("Ann");
		reportRoll(yacht, 5, 5, 5, 5, 5);
		YachtScorecard card = scorecard(yacht);
		// Five of a kind scores 0 as a full house but 25, the dice sum, as four and as three of a
		// kind, and 50 as a yacht.
		assertEquals("0", tap(card, FULL_HOUSE, 0));
		assertEquals("25", tap(card, FOUR_KIND, 0));
		// The second tap cleared the first.
		assertEquals(" ", cell(card, FULL_HOUSE, 0));
		assertEquals("25", tap(card, THREE_KIND, 0));
		assertEquals("50", tap(card, YACHT, 0));
		assertEquals(" ", cell(card, THREE_KIND, 0));
		// Only the last tapped cell counts in the total, so it is 50, not the sum of every tap.
		assertEquals("50", cell(card, TOTAL, 0));
		submit();

		reportRoll(yacht, 3, 5, 3, 5, 3);
		card = scorecard(yacht);
		assertEquals("9", tap(card, 3, 0));
		assertEquals("10", tap(card, 5, 0));
		assertEquals("0", tap(card, FOUR_KIND, 0));
		// Three of a kind, chance and full house all score the dice sum, 3 + 5 + 3 + 5 + 3 = 19;
		// full house is the pick submitted.
		assertEquals("19", tap(card, THREE_KIND, 0));
		assertEquals("19", tap(card, CHANCE, 0));
		assertEquals("0", tap(card, SMALL_STRAIGHT, 0));
		assertEquals("19", tap(card, FULL_HOUSE, 0));
		submit();

		reportRoll(yacht, 4, 2, 5, 1, 3);
		card = scorecard(yacht);
		// 1 to 5 counts only as a small straight; 2 to 6 on the next turn scores as a big one.
		assertEquals("0", tap(card, BIG_STRAIGHT, 0));
		assertEquals("30", tap(card, SMALL_STRAIGHT, 0));
		submit();
		reportRoll(yacht, 6, 2, 5, 3, 4);
		assertEquals("30", tap(scorecard(yacht), BIG_STRAIGHT, 0));
		submit();

		// Held dice keep their faces: the held slots report 0 on the next roll.
		reportRoll(yacht, 6, 6, 2, 3, 4);
		GridView strip = find(yacht, GridView.class);
		waitFor("the strip to be laid out", () -> strip.getChildCount() == 5);
		// Clicking the first two cells holds the two sixes.
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		strip.performItemClick(strip.getChildAt(1), 1, 0);
		// The held slots report 0 but keep their sixes, which with the new 6 and 6 make four
		// sixes, 24.
		reportRoll(yacht, 0, 0, 6, 6, 1);
		assertEquals("24", tap(scorecard(yacht), SIXES, 0));
		submit();

		int[][] upper = { { 5, 5, 5, 5, 2 }, { 4, 4, 4, 4, 3 }, { 3, 3, 3, 1, 2 } };
		int[] rows = { 5, 4, 3 };
		for (int i = 0; i < upper.length; i++) {
			reportRoll(yacht, upper[i]);
			card = scorecard(yacht);
			// After sixes 24, fives 20 and fours 16 the upper total is 60 and the bonus cell is
			// still blank.
			assertEquals(" ", cell(card, BONUS, 0));
			tap(card, rows[i], 0);
			submit();
		}
		// 24 + 20 + 16 + 9 = 69 in the upper section earns the bonus.
		reportRoll(yacht, 1, 1, 2, 2, 3);
		card = scorecard(yacht);
		assertEquals("35", cell(card, BONUS, 0));
		// 50 + 19 + 30 + 30 + 69 + 35 = 233: yacht, full house, both straights, the upper rows and
		// the bonus.
		assertEquals(String.valueOf(50 + 19 + 30 + 30 + 69 + 35), cell(card, TOTAL, 0));
	}

	@Test
	public void submitPassesTheTurnTheGameSurvivesRecreationAndRound13EndsIt() {
		Yacht yacht = yacht("Ann", "Bob");
		int[] rows = { 1, 2, 3, 4, 5, 6, THREE_KIND, FOUR_KIND, FULL_HOUSE, SMALL_STRAIGHT, BIG_STRAIGHT, YACHT, CHANCE };
		// 26 turns fill all 13 rows once per player, so the game ends after Bob's last submit.
		for (int round = 0; round < 13; round++) {
			for (int player = 0; player < 2; player++) {
				GameModerator moderator = yacht.getModerator();
				assertEquals(player, moderator.getCurrentPlayerIndex());
				// roundCount counts from 1 and moves on only after both players have submitted.
				assertEquals(round + 1, field(yacht, "roundCount"));
				// Bob rolls sixes, Ann ones.
				int face = player == 0 ? 1 : 6;
				reportRoll(yacht, face, face, face, face, face);
				// Recreating after Bob's third roll, before he scores, checks that the turn,
				// round, roll count and scorecard are restored in the middle of a turn.
				if (round == 2 && player == 1) {
					yacht = recreate(yacht);
					assertEquals(1, yacht.getModerator().getCurrentPlayerIndex());
					assertEquals(3, field(yacht, "roundCount"));
					assertEquals(1, field(yacht, "rollCount"));
					YachtScorecard card = scorecard(yacht);
					// Ann's five ones scored 5 in row 1, Bob's sixes scored 0 in row 2, and his
					// row 3 is still blank this round.
					assertEquals("5", cell(card, 1, 0));
					assertEquals("0", cell(card, 2, 1));
					assertEquals(" ", cell(card, 3, 1));
				}
				tap(scorecard(yacht), rows[round], player);
				submit();
			}
		}
		// Bob's sixes beat Ann's ones in every row, so he wins.
		assertTrue(dialogPage().contains("Victory: Congratulations Bob"));
	}

	@Test
	public void afterCancelSubmitWaitsForAPickAndScoresOnlyTheLast() {
		Yacht yacht = yacht("Ann", "Bob");
		reportRoll(yacht, 1, 1, 2, 3, 4);
		assertEquals("2", tap(scorecard(yacht), 1, 0));
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		YachtScorecard card = scorecard(yacht);
		assertEquals(" ", cell(card, 1, 0));
		// Submit with no pick leaves the turn with Ann.
		submit();
		assertEquals(0, yacht.getModerator().getCurrentPlayerIndex());

		assertEquals("2", tap(scorecard(yacht), 1, 0));
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		// After the ones pick is cancelled, only the twos pick, 2, is scored, so the total is 2.
		assertEquals("2", tap(scorecard(yacht), 2, 0));
		submit();
		assertEquals(1, yacht.getModerator().getCurrentPlayerIndex());
		card = scorecard(yacht);
		assertEquals(" ", cell(card, 1, 0));
		assertEquals("2", cell(card, 2, 0));
		assertEquals("2", cell(card, TOTAL, 0));
	}

	@Test
	public void helpShowsTheRulesAndTheMenuOpensSettings() {
		Yacht yacht = yacht("Ann");
		yacht.findViewById(65).performClick();
		assertTrue(dialogPage().contains("The Yacht"));
		shadowOf(yacht).clickMenuItem(R.id.settings);
		assertEquals(DiceSettings.class.getName(), nextStarted(yacht).getComponent().getClassName());
		pauseAndResume(yacht);
	}
}
