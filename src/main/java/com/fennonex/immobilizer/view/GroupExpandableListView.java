/*
 * ExpandableListView that measures itself tall enough to show every row rather than scrolling
 * internally.
 */
package com.fennonex.immobilizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 可展开折叠的分组列表，高度按全部内容展开测量。
 */
public class GroupExpandableListView extends ExpandableListView {

	public GroupExpandableListView(Context context) {
		super(context);
	}

	public GroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top two
		// bits hold the mode. Under AT_MOST the list takes its full content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

	}
}
