/*
 * A horizontal LinearLayout that a parent list feeds with touch events, so its content can be
 * dragged left by up to maxScroll and then settles open or closed. While dragging,
 * handleSlideTouch moves the view with scrollTo. On release it starts a Scroller animation, which
 * computeScroll advances frame by frame, and it reports the state to the OnSlideListener. Content
 * is added with setContentView into the view_content layout inflated by init.
 */
package com.fennonex.immobilizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.fennonex.immobilizer.R;

public class SlideView extends LinearLayout {
	
	/**
	 * This is in dp until init converts it to pixels; e.g. 120 dp at density 2.0 becomes 240 px.
	 */
	private int maxScroll = 120;
	/**
	 * Coordinates of the previous event, used for the move deltas.
	 */
	private int lastX = 0, lastY = 0;
	private int touchSlop;
	private Scroller scroller;
	private LinearLayout contentLayout;
	private Context context;
	
	private OnSlideListener slideListener;
	
	public SlideView(Context context) {
		super(context);
		init();
	}
	
	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		context = getContext();
		scroller = new Scroller(context);
		setOrientation(LinearLayout.HORIZONTAL);
		inflate(context, R.layout.slide_view_merge, this);
		contentLayout = (LinearLayout) findViewById(R.id.view_content);
		maxScroll = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, maxScroll, getResources()
						.getDisplayMetrics()));
		touchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();
	}
	
	private void smoothScrollTo(int destX, int destY) {
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		// Duration is 3 ms per pixel of distance; e.g. 240 px takes 720 ms.
		scroller.startScroll(scrollX, destY, delta, destY, Math.abs(delta) * 3);
		invalidate();
	}
	
	public boolean handleSlideTouch(MotionEvent event) {
		boolean handled = false;
		int moveX = (int) event.getX();
		int moveY = (int) event.getY();
		int scrollX = getScrollX();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			if (slideListener != null) {
				slideListener.onStateChange(this, 1);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = moveX - lastX;
			int deltaY = moveY - lastY;
			// Only mostly horizontal moves drag: dx must be at least twice dy, e.g. dx 10 with dy
			// 4 drags but dy 6 does not.
			if (Math.abs(deltaX) >= Math.abs(deltaY) * 2) {
				// The gesture is claimed only past the system touch slop, so small jitters still
				// reach the list.
				if (Math.abs(deltaX) > touchSlop
						|| Math.abs(deltaY) > touchSlop) {
					handled = true;
				}
				// A move to the left (negative deltaX) raises scrollX; the result is clamped to
				// 0..maxScroll.
				int newScrollX = scrollX - deltaX;
				if (deltaX != 0) {
					if (newScrollX < 0) {
						newScrollX = 0;
					} else if (newScrollX > maxScroll) {
						newScrollX = maxScroll;
					}
					scrollTo(newScrollX, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			int newScrollX = 0;
			// The view snaps open only when released past halfway; e.g. with maxScroll 240,
			// scrollX 130 opens and 100 closes.
			if (scrollX > maxScroll * 0.5) {
				newScrollX = maxScroll;
			}
			smoothScrollTo(newScrollX, 0);
			if (slideListener != null) {
				slideListener
						.onStateChange(this, (newScrollX == 0) ? 0
								: 2);
			}
			break;
		}
		// These are stored for every action, including the down, so the first move is measured
		// from the touch point.
		lastX = moveX;
		lastY = moveY;
		return handled;
	}
	
	public void close() {
		if (getScrollX() != 0) {
			smoothScrollTo(0, 0);
		}
	}
	
	@Override
	public void computeScroll() {
		// The framework calls this while drawing; each step reposts an invalidate until the
		// Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public void setContentView(View view) {
		contentLayout.addView(view);
	}
	
	public void setOnSlideListener(OnSlideListener listener) {
		this.slideListener = listener;
	}
	
	// state: 0 = closed, 1 = touch started, 2 = slid open
	public static interface OnSlideListener {
		void onStateChange(View view, int state);
	}
}
