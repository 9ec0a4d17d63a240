/*
 * ScrollView that intercepts a touch only when ScrollView itself would and the gesture detector
 * judges the movement at least as vertical as horizontal, leaving horizontal swipes to child
 * views. Every constructor removes the fading edge and creates the detector.
 */
package com.fennonex.immobilizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
*只有在上下滑动的距离不小于左右滑动的距离时，才拦截用户的滑动事件，
*避免左右滑动时出现上下滚动的问题
 */
public class MyScrollView extends ScrollView {
	
	// 用于用户手指滑动horizontalScrollView和ScrollView时判断用户的上下滑动还是左右滑动
	private GestureDetector gestureDetector ;
	
	public MyScrollView(Context context) {
		super(context);
		setFadingEdgeLength(0);
		gestureDetector = new GestureDetector(new VerticalScrollDetector());
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFadingEdgeLength(0);
		//初始化 
		 gestureDetector = new GestureDetector(new VerticalScrollDetector());
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFadingEdgeLength(0);
		 gestureDetector = new GestureDetector(new VerticalScrollDetector());
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// super runs first and && short-circuits, so the detector only sees events that ScrollView
		// already wants to intercept.
		return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
	}
    // Return false if we're scrolling in the x direction
    class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * distanceX and distanceY are the offsets since the previous scroll event. Example: Y 12
         * and X 5 is intercepted, Y 3 and X 8 is not, and equal values count as vertical.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	//上下滑动的距离不小于左右滑动的距离时才拦截
            return Math.abs(distanceY) >= Math.abs(distanceX); 
        }
    }

}
