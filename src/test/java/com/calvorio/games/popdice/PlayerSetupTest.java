/*
 * Exercises the player wizard: adding names from the entry box, reordering and removing rows of
 * the touch list by synthetic drags and swipes, enabling Start only within a game's player range,
 * and passing the final order to the game. Its static helpers open the wizard from a home screen
 * icon, add a name, read the listed names and start the game. The Pig and Left Right Center tests
 * reuse them, passing in their own test object so the inherited start helper can be called on it.
 */
package com.calvorio.games.popdice;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calvorio.games.popdice.games.GameSelector;
import com.calvorio.games.popdice.games.PlayerWizardActivity;
import com.calvorio.games.popdice.games.TouchListView;
import com.calvorio.games.popdice.games.Yacht;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayerSetupTest extends AppTest {

	/**
	 * Opens the player setup behind the home screen's icon at the given position.
	 */
	static PlayerWizardActivity openWizard(AppTest test, int icon) {
		// A fresh home screen is built for each call; the icon's click starts the next intent,
		// which is then started through the calling test, because start is an instance helper.
		GameSelector home = Robolectric.buildActivity(GameSelector.class).setup().get();
		GridView icons = find(home, GridView.class);
		icons.performItemClick(icons.getChildAt(icon), icon, 0);
		return test.start(nextStarted(home));
	}

	static void add(PlayerWizardActivity wizard, String name) {
		EditText entry = wizard.findViewById(R.id.entry);
		entry.setText(name);
		// The name is taken only when Add is clicked, so setting the text alone changes nothing.
		wizard.findViewById(R.id.add).performClick();
	}

	static List<String> names(TouchListView list) {
		// Waits until every row has a child view, so child index i matches list position i and no
		// names are missed.
		waitFor("the list to be laid out", () -> list.getChildCount() == list.getCount());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.player_list_item_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Starts the game as the Start button does and returns the intent it was started with.
	 */
	static Intent startGame(PlayerWizardActivity wizard) {
		Button start = wizard.findViewById(R.id.start);
		// Fails early when the player count is outside the game's range, instead of clicking a
		// disabled button.
		assertTrue(start.isEnabled());
		start.performClick();
		return nextStarted(wizard);
	}

	@Test
	public void namesAreAddedReorderedAndRemovedAndStartOpensTheGameInThatOrder() {
		PlayerWizardActivity wizard = openWizard(this, 1);
		TouchListView list = wizard.findViewById(R.id.playerlist);
		EditText entry = wizard.findViewById(R.id.entry);
		Button start = wizard.findViewById(R.id.start);
		// The entry starts filled with a numbered default and the number moves on after each add,
		// so adding Ann leaves Player 2 and adding Bob leaves Player 3.
		assertEquals("Player 1", entry.getText().toString());
		assertFalse(start.isEnabled());

		add(wizard, "Ann");
		assertEquals("Player 2", entry.getText().toString());
		entry.setText("Bob");
		// The keyboard's Next action adds the typed name just as the Add button does.
		entry.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals("Player 3", entry.getText().toString());
		assertEquals(Arrays.asList("Ann", "Bob"), names(list));

		// Drag Bob's row up onto Ann's.
		View ann = list.getChildAt(0), bob = list.getChildAt(1);
		// Touches go through the list's own handler at its horizontal centre; the y values are the
		// row centres measured before the drag begins.
		float x = list.getWidth() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, bob.getTop() + bob.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_MOVE, x, ann.getTop() + ann.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, x, ann.getTop() + ann.getHeight() / 2f);
		assertEquals(Arrays.asList("Bob", "Ann"), names(list));

		add(wizard, "Cid");
		assertEquals(Arrays.asList("Bob", "Ann", "Cid"), names(list));
		// Swipe Ann's row away sideways.
		View row = list.getChildAt(1);
		// A move across nearly the whole width, 5 px from each edge, counts as a swipe and removes
		// the row instead of dragging it.
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 5, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 5, y);
		assertEquals(Arrays.asList("Bob", "Cid"), names(list));

		Intent game = startGame(wizard);
		assertEquals(Yacht.class.getName(), game.getComponent().getClassName());
		assertEquals(Arrays.asList("Bob", "Cid"), game.getStringArrayListExtra("PLAYER_LIST"));
	}

	@Test
	public void startIsOnlyOfferedWithinTheGamesPlayerRange() {
		// Left Right Center takes 2 to 4 players.
		PlayerWizardActivity wizard = openWizard(this, 4);
		Button start = wizard.findViewById(R.id.start);
		add(wizard, "Ann");
		assertFalse(start.isEnabled());
		assertEquals("This game only supports 2 to 4 players.", ShadowToast.getTextOfLatestToast());
		for (String name : new String[] { "Bob", "Cid", "Dee" }) {
			add(wizard, name);
			assertTrue(start.isEnabled());
		}
		// Clears the last toast so the next assertion proves a new one appeared for the fifth
		// player.
		ShadowToast.reset();
		add(wizard, "Eve");
		assertFalse(start.isEnabled());
		assertEquals("This game only supports 2 to 4 players.", ShadowToast.getTextOfLatestToast());
		// Swiping one away brings the count back within range.
		TouchListView list = wizard.findViewById(R.id.playerlist);
		// Called for its wait, so row 4, Eve's, exists before its position is read.
		names(list);
		View row = list.getChildAt(4);
		float y = row.getTop() + row.getHeight() / 2f;
		// This swipe runs right to left with no move event between down and up, and the row is
		// still removed.
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y);
		touch(list, MotionEvent.ACTION_UP, 5, y);
		assertTrue(start.isEnabled());
		// A name already listed is not added twice.
		add(wizard, "Ann");
		assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dee"), names(list));
	}
}
