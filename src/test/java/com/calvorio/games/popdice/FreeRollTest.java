/*
 * Drives the free-roll activity under Robolectric: the bar buttons change how many dice the
 * renderer holds, long presses on the dice strip cycle a die's colour, and the help and settings
 * buttons open their screens. Renderer state is read by reflection from its static dice array, so
 * each assertion sees the array the activity last built. Colour is checked twice, as the red
 * diffuse component of the die's material and as the bitmap the strip cell shows. The colour test
 * also recreates the activity to see the chosen colours survive.
 */
package com.calvorio.games.popdice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvorio.games.popdice.dice.Die;
import com.calvorio.games.popdice.games.FreeRoller;
import com.calvorio.games.popdice.games.SelectedDiceView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With mdpi one dp is one pixel, which is why tap checks each button against a 480 x 800 px
 * screen.
 */
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class FreeRollTest extends AppTest {

	private static Die[] dice() {
		// Reads the static field with a null target, so it returns whatever array the renderer
		// holds at that moment; call it again after each change instead of keeping the result.
		return (Die[]) field(null, DiceRenderer.class, "dice");
	}

	/**
	 * The red part of die i's colour: white 0.95, red 0.8, black 0.08.
	 */
	private static float red(int i) {
		return dice()[i].getMesh().getMaterial("Material").getDiffuse()[0];
	}

	private static void longPress(GridView strip, int position) {
		// Calls the strip's long-click listener directly with the child view and its position,
		// skipping touch handling, so the strip must already be laid out with that child.
		strip.getOnItemLongClickListener().onItemLongClick(strip, strip.getChildAt(position), position, 0);
	}

	/**
	 * Taps a button of the bar once it is seen to have a size and lie wholly on the 480 x 800 px screen.
	 */
	private static void tap(FreeRoller roller, int id) {
		View button = roller.findViewById(id);
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		assertTrue("button " + id + " at " + at[0] + "," + at[1] + " is " + button.getWidth() + " wide",
				button.getWidth() > 0 && button.getHeight() > 0
				&& at[0] >= 0 && at[1] >= 0 && at[0] + button.getWidth() <= 480 && at[1] + button.getHeight() <= 800);
		button.performClick();
	}

	private static int numDicePreference(FreeRoller roller) {
		// The -1 default turns a missing key into a failure, so the assertions also prove the
		// count was written to the default preferences.
		return PreferenceManager.getDefaultSharedPreferences(roller).getInt("numDice", -1);
	}

	@Test
	public void minusAndPlusChangeTheCountWithinOneToSixKeepingTheFirstDice() {
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		SelectedDiceView strip = find(roller, SelectedDiceView.class);
		Die first = dice()[0];
		// Id 67 raises the count; four taps are more than the rise to six needs, so the count is
		// seen to stop at six.
		for (int i = 0; i < 4; i++) {
			tap(roller, 67);
		}
		assertEquals(6, dice().length);
		assertEquals(6, strip.getRolls().length);
		assertEquals(6, numDicePreference(roller));
		// The same Die instance must stay first, so changing the count keeps the existing dice
		// rather than rebuilding them.
		assertSame(first, dice()[0]);
		// Six taps of id 66 from six would reach zero without a lower bound, so ending at one
		// shows the count stops there.
		for (int i = 0; i < 6; i++) {
			tap(roller, 66);
		}
		assertEquals(1, dice().length);
		assertEquals(1, strip.getRolls().length);
		assertEquals(1, numDicePreference(roller));
		assertSame(first, dice()[0]);
	}

	@Test
	public void aLongPressCyclesTheDieColourWhichFreeRollKeepsOnRecreation() throws IOException {
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		GridView strip = find(roller, GridView.class);
		// Long presses need the three cells to exist, so the test waits for layout first.
		waitFor("the strip to be laid out", () -> strip.getChildCount() == 3);
		// Dice 0, 1 and 2 show faces 4, 2 and 6, which is why the expected images for dice 0 and 1
		// end in _4 and _2.
		reportRoll(roller, 4, 2, 6);
		// Each long press on die 0 steps white to red, red to black and black back to white, so
		// after three presses it is white again.
		float[] expected = { 0.8f, 0.08f, 0.95f };
		String[] faces = { "die_std_red_face_4.jpg", "die_std_black_face_4.jpg", "die_std_face_4.jpg" };
		for (int i = 0; i < expected.length; i++) {
			longPress(strip, 0);
			assertEquals(expected[i], red(0), 0f);
			assertShows(strip, 0, faces[i]);
		}
		longPress(strip, 1);
		assertEquals(0.8f, red(1), 0f);
		assertShows(strip, 1, "die_std_red_face_2.jpg");

		// After recreation die 0 is white after its full cycle, die 1 is still red and die 2 was
		// never pressed, so each die keeps its own chosen colour.
		roller = recreate(roller);
		assertEquals(0.95f, red(0), 0f);
		assertEquals(0.8f, red(1), 0f);
		assertEquals(0.95f, red(2), 0f);
		assertShows(find(roller, GridView.class), 1, "die_std_red_face_2.jpg");
	}

	/**
	 * The strip's cell shows the face image, faded as a die that is not held.
	 */
	private static void assertShows(GridView strip, int position, String face) throws IOException {
		// Runs pending main-thread work so the cell has its new drawable before it is compared.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView cell = (ImageView) strip.getChildAt(position);
		Bitmap expected = BitmapFactory.decodeStream(strip.getContext().getAssets().open(face));
		assertTrue(face, ((BitmapDrawable) cell.getDrawable()).getBitmap().sameAs(expected));
		assertEquals(77, cell.getImageAlpha());
	}

	@Test
	public void helpShowsTheRulesAndSettingsOpensTheSettingsScreen() {
		FreeRoller roller = start(Robolectric.buildActivity(FreeRoller.class).setup());
		// Id 65 opens the rules dialog and id 68 starts the settings activity, the same target the
		// settings menu item starts.
		tap(roller, 65);
		assertTrue(dialogPage().contains("Free Roll"));
		tap(roller, 68);
		assertEquals(DiceSettings.class.getName(), nextStarted(roller).getComponent().getClassName());
		shadowOf(roller).clickMenuItem(R.id.settings);
		assertEquals(DiceSettings.class.getName(), nextStarted(roller).getComponent().getClassName());
		// Pausing and resuming last runs the lifecycle with the dialog shown and two launches
		// made; the test fails here only if that throws.
		pauseAndResume(roller);
	}
}
