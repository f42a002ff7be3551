package com.calvorio.games.popdice;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;

import com.calvorio.games.popdice.dice.DiceCollection;

/**
 * The dice table that every game shows: a GLSurfaceView owning one DiceRenderer. It turns touches
 * into pops, die grips and die selections, and accelerometer samples into gravity.
 */
public class DiceGameSurfaceView extends GLSurfaceView implements SensorEventListener {

	/**
	 * Degrees the view turns per m/s^2 of tilt when camera pan is on.
	 */
	private static final float CAMERA_PAN_FACTOR = 0.5f;

	DiceRenderer mRenderer;

	private float mOffsetX, mOffsetY, mOffsetZ;
	private int mRotation = Surface.ROTATION_0;
	private boolean mCameraPan = true;

	/**
	 * The die held by the finger, or -1. A press elsewhere arms the popper instead.
	 */
	private int mGrippedDie = -1;
	private boolean mMoved;
	private boolean mPopperArmed;
	private float mDownX, mDownY;
	private final int mTouchSlop;

	/**
	 * @param context the game's Activity; the renderer reads its display.
	 * @param rollHandler receives the "start", "end" and "selection" messages.
	 * @param containerPrefix container style, or null for the default felt.
	 */
	public DiceGameSurfaceView(Context context, Handler rollHandler, String containerPrefix) {
		super(context);
		mRenderer = new DiceRenderer(context, containerPrefix);
		mRenderer.setRollHandler(rollHandler);
		setRenderer(mRenderer);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		detectDeviceOrientation((Activity) context);
	}

	@Override
	public void onResume() {
		mRenderer.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		// The GL thread stops drawing before the physics it steps is freed.
		super.onPause();
		mRenderer.onPause();
	}

	public void detectDeviceOrientation(Activity activity) {
		mRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	public void setAccCalibrationOffsets(float x, float y, float z) {
		mOffsetX = x;
		mOffsetY = y;
		mOffsetZ = z;
	}

	public void setCameraPan(boolean pan) {
		mCameraPan = pan;
		if (!pan) {
			mRenderer.moveCamX(0);
			mRenderer.moveCamZ(0);
		}
	}

	public void setAccEnablement(Integer value) {
		mRenderer.setAccEnablement(value);
	}

	public void setSimulationGranularity(int value) {
		mRenderer.setSimulationGranularity(value);
	}

	public void setTiltSensitivity(int value) {
		mRenderer.setTiltSensitivity(value);
	}

	public void setMotionBlur(int value) {
		mRenderer.setMotionBlur(value);
	}

	public void setPopperStrength(int value) {
		mRenderer.setPopperStrength(value);
	}

	public void setPopperBlocking(boolean blocking) {
		mRenderer.setPopperEffectivity(blocking);
	}

	public void setDice(DiceCollection[] dc) {
		mRenderer.setDice(dc);
	}

	public void removeDie(int die) {
		mRenderer.removeDie(die);
	}

	public void replaceDie(int die, DiceCollection dc) {
		mRenderer.replaceDie(die, dc);
	}

	public void changeDie(int position, DiceCollection die) {
		mRenderer.changeDie(position, die);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mMoved = false;
			mGrippedDie = mRenderer.pickDie(x, y);
			if (mGrippedDie >= 0) {
				mRenderer.createInteraction(mGrippedDie, x, y);
			} else {
				mPopperArmed = mRenderer.initiatePopper();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mGrippedDie >= 0) {
				if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
					mMoved = true;
				}
				if (mMoved) {
					mRenderer.setNewInteractionPosition(x, y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mGrippedDie >= 0) {
				mRenderer.destroyInteraction();
				// A press and release without a drag is a tap: the game decides about the die.
				if (!mMoved) {
					mRenderer.sendDieSelectedMessage(mGrippedDie);
				}
				mGrippedDie = -1;
			} else if (mPopperArmed) {
				mPopperArmed = false;
				mRenderer.popDice();
			}
			break;
		}
		return true;
	}

	/**
	 * Takes off the calibration offsets, turns the sample from the device's natural axes to the
	 * screen's, and hands it to the renderer as (right, out of the screen, screen up).
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float devX = event.values[0] - mOffsetX;
		float devY = event.values[1] - mOffsetY;
		float z = event.values[2] - mOffsetZ;
		float x, y;
		switch (mRotation) {
		case Surface.ROTATION_90:
			x = -devY;
			y = devX;
			break;
		case Surface.ROTATION_180:
			x = -devX;
			y = -devY;
			break;
		case Surface.ROTATION_270:
			x = devY;
			y = -devX;
			break;
		default:
			x = devX;
			y = devY;
		}
		mRenderer.addAcceleration(x, z, y);
		if (mCameraPan) {
			mRenderer.moveCamX(y * CAMERA_PAN_FACTOR);
			mRenderer.moveCamZ(x * CAMERA_PAN_FACTOR);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
