package com.calvorio.games.popdice.games;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged up or down onto another row (DropListener) or swiped
 * sideways away (RemoveListener). Any other touch is a plain ListView's.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * Part of the row's width a sideways swipe must cross to remove it.
	 */
	private static final float REMOVE_FRACTION = 0.6f;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mDownPosition = INVALID_POSITION;
	private float mDownX, mDownY;
	private final int mTouchSlop;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			break;
		case MotionEvent.ACTION_UP:
			int from = mDownPosition;
			mDownPosition = INVALID_POSITION;
			if (from != INVALID_POSITION) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (Math.abs(dx) > getWidth() * REMOVE_FRACTION && Math.abs(dx) > Math.abs(dy)) {
					cancel(ev);
					if (mRemoveListener != null) {
						mRemoveListener.remove(from);
					}
					return true;
				}
				int to = pointToPosition((int) mDownX, (int) ev.getY());
				if (Math.abs(dy) > mTouchSlop && to != INVALID_POSITION && to != from) {
					cancel(ev);
					if (mDropListener != null) {
						mDropListener.drop(from, to);
					}
					return true;
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Ends the ListView's own handling of a gesture that was a drag or a swipe, so it is no click.
	 */
	private void cancel(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
