/*
 * Checks that the launcher intent resolves to exactly one activity, the game selector, and that
 * each of its five icons starts the expected screen with the expected extras. The icon order in
 * the expected table is the order the other tests rely on when they click icons by position.
 */
package com.calvorio.games.popdice;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvorio.games.popdice.games.GameSelector;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class HomeScreenTest extends AppTest {

	@Test
	public void theLauncherOpensTheHomeScreenAndEachIconStartsItsScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.calvorio.games.popdice");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		assertEquals(GameSelector.class.getName(), found.get(0).activityInfo.name);

		GameSelector home = Robolectric.buildActivity(GameSelector.class, launch).setup().get();
		GridView icons = find(home, GridView.class);
		assertEquals(5, icons.getChildCount());
		// Each row holds the started class, the game extra, and the minimum and maximum player
		// counts; a null game means the intent must carry no game extra, because getStringExtra
		// returns null for a missing key.
		String[][] expected = {
				{ "com.calvorio.games.popdice.games.FreeRoller", null, null, null },
				{ "com.calvorio.games.popdice.games.PlayerWizardActivity", "com.calvorio.games.popdice.games.Yacht", "1", "4" },
				{ "com.calvorio.games.popdice.DiceSettings", null, null, null },
				{ "com.calvorio.games.popdice.games.PlayerWizardActivity", "com.calvorio.games.popdice.games.Pig", "1", "4" },
				{ "com.calvorio.games.popdice.games.PlayerWizardActivity", "com.calvorio.games.popdice.games.LeftRightCenter", "2", "4" } };
		for (int i = 0; i < expected.length; i++) {
			assertNotNull("icon " + i, ((BitmapDrawable) ((ImageView) icons.getChildAt(i)).getDrawable()).getBitmap());
			// performItemClick fires the grid's item listener for that position, as a tap would.
			icons.performItemClick(icons.getChildAt(i), i, 0);
			Intent started = nextStarted(home);
			assertEquals(expected[i][0], started.getComponent().getClassName());
			assertEquals(expected[i][1], started.getStringExtra("game"));
			// Player limits are checked only for games that go through the player wizard; the -1
			// default makes a missing extra fail.
			if (expected[i][2] != null) {
				assertEquals(Integer.parseInt(expected[i][2]), started.getIntExtra("minPlayers", -1));
				assertEquals(Integer.parseInt(expected[i][3]), started.getIntExtra("maxPlayers", -1));
			}
		}
	}
}
