package com.calvorio.games.popdice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.GridView;

import com.calvorio.games.popdice.dice.Die;
import com.calvorio.games.popdice.games.FreeRoller;
import com.calvorio.games.popdice.games.GameSelector;
import com.calvorio.games.popdice.games.SelectedDiceView;
import com.calvorio.games.popdice.physics.Material;
import com.calvorio.games.popdice.physics.PhysicsManager;
import com.calvorio.games.popdice.physics.RigidBody;
import com.calvorio.games.popdice.physics.impl.JBPhysicsManager;
import com.calvorio.games.popdice.physics.impl.JBRigidBody;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiceTableTest extends AppTest {

	private static final int ROLLING = Color.argb(110, 230, 45, 45);
	private static final int RESTING = Color.argb(110, 45, 230, 45);

	static int popperColor(SelectedDiceView strip) {
		return ((ColorDrawable) strip.getChildAt(0).getBackground()).getColor();
	}

	/**
	 * Presses and releases the table where no die lies, and waits for the strip to go red.
	 */
	static void pop(DiceGameSurfaceView table, SelectedDiceView strip) {
		touch(table, MotionEvent.ACTION_DOWN, 2, 2);
		touch(table, MotionEvent.ACTION_UP, 2, 2);
		waitFor("the roll to start", () -> popperColor(strip) == ROLLING);
	}

	/**
	 * Pops the dice and waits for the strip to go red, then green again.
	 */
	static int[] roll(DiceGameSurfaceView table, SelectedDiceView strip) {
		pop(table, strip);
		waitFor("the roll to end", () -> popperColor(strip) == RESTING);
		return strip.getRolls().clone();
	}

	private static int heldDie(SelectedDiceView strip) {
		for (int i = 0; i < strip.getSelectedDice().length; i++) {
			if (strip.getSelectedDice()[i] != 0) {
				return i;
			}
		}
		return -1;
	}

	private static Die[] dice() {
		return (Die[]) field(null, DiceRenderer.class, "dice");
	}

	/**
	 * A screen point under which the table finds a die.
	 */
	private static int[] findDie(DiceGameSurfaceView table) {
		for (int y = 0; y < table.getHeight(); y += 3) {
			for (int x = 0; x < table.getWidth(); x += 3) {
				if (table.mRenderer.pickDie(x, y) >= 0) {
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("no die found on the table");
	}

	private FreeRoller openFreeRoll() {
		GameSelector home = Robolectric.buildActivity(GameSelector.class).setup().get();
		GridView icons = find(home, GridView.class);
		icons.performItemClick(icons.getChildAt(0), 0, 0);
		return start(nextStarted(home));
	}

	@Test
	public void aPopRollsEveryDieADraggedDieFollowsTheFingerAndATappedDieIsHeldOutOfTheNextRoll() {
		FreeRoller roller = openFreeRoll();
		DiceGameSurfaceView table = find(roller, DiceGameSurfaceView.class);
		SelectedDiceView strip = find(roller, SelectedDiceView.class);

		int[] first = roll(table, strip);
		assertEquals(3, first.length);
		for (int face : first) {
			assertTrue("face " + face, face >= 1 && face <= 6);
		}

		// Drag a die across the table: it follows the finger and is not held, also once the
		// physics has put the resting dice to sleep (after two seconds).
		sleep(2500);
		int[] at = findDie(table);
		int dragged = table.mRenderer.pickDie(at[0], at[1]);
		float startX = dice()[dragged].getPosition()[0];
		int toX = at[0] < table.getWidth() / 2 ? at[0] + 80 : at[0] - 80;
		touch(table, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(table, MotionEvent.ACTION_MOVE, toX, at[1]);
		sleep(500);
		touch(table, MotionEvent.ACTION_UP, toX, at[1]);
		float moved = dice()[dragged].getPosition()[0] - startX;
		assertTrue("moved " + moved, toX > at[0] ? moved > 0.1f : moved < -0.1f);
		sleep(500);
		assertEquals(0, strip.getSelectedDice()[dragged]);

		// Tap a resting die: it is held.
		sleep(1500);
		at = findDie(table);
		touch(table, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(table, MotionEvent.ACTION_UP, at[0], at[1]);
		waitFor("a die to be held", () -> heldDie(strip) >= 0);
		final int held = heldDie(strip);
		assertEquals(first[held], strip.getSelectedDice()[held]);

		int[] second = roll(table, strip);
		assertEquals("a held die is not rolled", 0, second[held]);
		assertEquals(first[held], strip.getCompleteRolls()[held]);
		for (int i = 0; i < second.length; i++) {
			if (i != held) {
				assertTrue(second[i] >= 1 && second[i] <= 6);
			}
		}

		// Tapping its face in the strip puts the die back on the table.
		assertEquals(null, dice()[held]);
		GridView faces = find(strip, GridView.class);
		faces.performItemClick(faces.getChildAt(held), held, 0);
		assertTrue(dice()[held] != null);
		assertEquals(0, strip.getSelectedDice()[held]);
	}

	@Test
	public void aPopPushesEachDieItsOwnWay() {
		FreeRoller roller = openFreeRoll();
		DiceGameSurfaceView table = find(roller, DiceGameSurfaceView.class);
		SelectedDiceView strip = find(roller, SelectedDiceView.class);
		// Once the dice rest, and with the physics held still, each keeps the speed that the pop
		// gave it.
		sleep(1500);
		PhysicsManager physics = (PhysicsManager) field(table.mRenderer, "physmgr");
		physics.pause();
		pop(table, strip);
		Vector3f difference = velocity(1);
		difference.sub(velocity(2));
		physics.start();
		assertTrue("two dice were pushed alike", difference.length() > 1);
	}

	private static Vector3f velocity(int die) {
		return ((JBRigidBody) dice()[die].getRigidBody()).getBody().getLinearVelocity(new Vector3f());
	}

	private static RigidBody die(PhysicsManager physics, String name, double x) {
		RigidBody die = physics.createBox(0.28, 0.28, 0.28, 3.0, Material.MAT_BONE);
		die.setPosition(x, 0.5, 3.0);
		die.setData(name);
		return die;
	}

	@Test
	public void aContactIsReportedWhenItBeginsAndNotOnEveryStepThatItLasts() {
		JBPhysicsManager physics = new JBPhysicsManager();
		physics.initPhysicsWorld(0, -9.81, 0);
		List<String> reported = new ArrayList<>();
		physics.setCollisionListener(event -> reported.add(event.getObjectAName()));
		physics.createPlane(0, 1, 0, 0, Material.MAT_FELT);
		die(physics, "die0", -0.3);
		physics.start();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 150; i++) {
			physics.step(now += 16);
		}
		assertTrue(reported.contains("die0"));

		// While die0 rests, a second die lands beside it.
		reported.clear();
		die(physics, "die1", 0.3);
		for (int i = 0; i < 150; i++) {
			physics.step(now += 16);
		}
		physics.destroyPhysicsWorld();
		// A paused step sets the clock that all worlds share back to now for the next dice table.
		physics.step(System.currentTimeMillis());
		assertTrue(reported.contains("die1"));
		assertFalse("a resting die is reported again", reported.contains("die0"));
	}

	@Test
	public void tiltSamplesBecomeGravityOnlyWhenTheTiltModeAllows() {
		addAccelerometer();
		FreeRoller roller = openFreeRoll();
		DiceGameSurfaceView table = find(roller, DiceGameSurfaceView.class);
		SelectedDiceView strip = find(roller, SelectedDiceView.class);
		SensorManager sensors = (SensorManager) roller.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager shadow = shadowOf(sensors);
		assertTrue(shadow.hasListener(table, accelerometer));

		// Default mode "2", tilt only after a roll: right edge down, the dice fall towards +x.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -2f, 0f, 9.6f }).build());
		waitFor("tilt to reach the physics", () -> gravity().x > 0);
		Vector3f g = gravity();
		// Default sensitivity 5 gives a factor of 1.75.
		assertEquals(3.5f, g.x, 0.01f);
		assertEquals(-16.8f, g.y, 0.01f);
		assertEquals(0f, g.z, 0.01f);

		// While the dice roll, samples wait; the pop has set plain gravity.
		pop(table, strip);
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 3f, 9.6f }).build());
		sleep(100);
		float zDuringRoll = gravity().z;
		shadowOf(Looper.getMainLooper()).idle();
		boolean stillRolling = popperColor(strip) == ROLLING;
		waitFor("the roll to end", () -> popperColor(strip) == RESTING);
		if (stillRolling) {
			assertEquals(0f, zDuringRoll, 0.001f);
		}
		// Then they apply: top edge up, the dice fall towards the bottom of the screen (+z).
		waitFor("the waiting tilt to apply", () -> gravity().z > 5f);

		// Turned a quarter to the left, the device's top edge is the screen's left edge: raised, the
		// dice fall to the screen's right (+x).
		shadowOf(roller.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		roller.onConfigurationChanged(roller.getResources().getConfiguration());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 2f, 9.6f }).build());
		waitFor("the turned tilt to apply", () -> gravity().x > 3f);
		assertEquals(3.5f, gravity().x, 0.01f);
	}
}
