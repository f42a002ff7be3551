/*
 * Robolectric tests for GameModerator, each building a fresh moderator from an Intent whose
 * "PLAYER_LIST" extra holds the seating order, so no state carries between tests. They check how
 * the turn token moves and wraps, how players are packed into an outgoing Intent and how results
 * are merged back by name. They also check that duplicate names are kept out and that a Bundle
 * from saveState restores names, scores and turn.
 */
package com.calvorio.games.popdice.games;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameModeratorTest {

	private static GameModerator moderator(String... names) {
		GameModerator moderator = new GameModerator();
		moderator.initialize(new Intent().putStringArrayListExtra("PLAYER_LIST", new ArrayList<>(Arrays.asList(names))));
		return moderator;
	}

	/**
	 * Reads the names back from the "PLAYER_LIST" extra of the Intent that packPlayerData returns.
	 */
	private static List<String> packed(GameModerator moderator, int involved) {
		return moderator.packPlayerData(null, involved).getStringArrayListExtra("PLAYER_LIST");
	}

	@Test
	public void theTokenGoesRoundInOrderAndWraps() {
		GameModerator moderator = moderator("Ann", "Bob", "Cid");
		// Before any move the token is on Ann, so the previous player wraps backwards to the last
		// name.
		assertEquals("Cid", moderator.getPreviousPlayer().getName());
		// Moving from Ann to Bob and then to Cid stays inside the round, so both calls return
		// false.
		assertFalse(moderator.movePlayerToken());
		assertFalse(moderator.movePlayerToken());
		assertEquals("Cid", moderator.getCurrentPlayer().getName());
		assertEquals("Ann", moderator.getNextPlayer().getName());
		// The third move wraps Cid back to index 0 and is the only one that reports the end of a
		// round.
		assertTrue("the round ends on the wrap", moderator.movePlayerToken());
		assertEquals(0, moderator.getCurrentPlayerIndex());
	}

	@Test
	public void packedPlayersStartWithTheCurrentOne() {
		GameModerator moderator = moderator("Ann", "Bob", "Cid", "Dee");
		moderator.movePlayerToken();
		moderator.movePlayerToken();
		// Two moves put the token on Cid (index 2), so a single involved player is just Cid.
		assertEquals(Arrays.asList("Cid"), packed(moderator, 1));
		// Asking for 3 is expected to give every player in seating order, rotated to start at Cid.
		assertEquals(Arrays.asList("Cid", "Dee", "Ann", "Bob"), packed(moderator, 3));
		// Repeated because the assertions fix only the first name; the second must merely differ
		// from Cid on every call.
		for (int i = 0; i < 20; i++) {
			List<String> two = packed(moderator, 2);
			assertEquals("Cid", two.get(0));
			assertNotEquals("Cid", two.get(1));
		}
	}

	@Test
	public void resultsAddToTheNamedPlayersAndNamesStayUnique() {
		GameModerator moderator = moderator("Ann", "Bob");
		// Players are listed in a different order from the seating, so scores must be matched by
		// name rather than position.
		Intent results = new Intent().putExtra("NUMBEROFPLAYERS", 2).putExtra("PLAYER1NAME", "Bob").putExtra("PLAYER1SCORE", 7)
				.putExtra("PLAYER2NAME", "Ann").putExtra("PLAYER2SCORE", 3);
		moderator.unpackPlayerResults(results);
		// Unpacking twice adds rather than replaces: Ann 3+3=6 and Bob 7+7=14.
		moderator.unpackPlayerResults(results);
		assertEquals(6, moderator.getPlayer(0).getScore());
		assertEquals(14, moderator.getPlayer(1).getScore());

		Player again = new Player();
		again.setName("Bob");
		moderator.addPlayerToEnd(again);
		Player cid = new Player();
		cid.setName("Cid");
		moderator.addPlayerToEnd(cid);
		// The second "Bob" is not appended, while "Cid" is.
		assertEquals(Arrays.asList("Ann", "Bob", "Cid"), moderator.getAllPlayerNames());
	}

	@Test
	public void aSavedGameRestoresNamesScoresAndTurn() {
		GameModerator moderator = moderator("Ann", "Bob");
		moderator.getPlayer(1).setScore(42);
		// After one move the token is on Bob, which the restored moderator must report as current.
		moderator.movePlayerToken();
		Bundle state = new Bundle();
		moderator.saveState(state);

		GameModerator restored = new GameModerator();
		restored.initialize(state);
		assertEquals(Arrays.asList("Ann", "Bob"), restored.getAllPlayerNames());
		assertEquals(42, restored.getPlayer(1).getScore());
		assertEquals("Bob", restored.getCurrentPlayer().getName());
	}
}
