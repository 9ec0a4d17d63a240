/*
 * Provides a ListView whose rows are SlideView instances that can be dragged sideways, and the
 * cursor adapter that builds those rows for trigger records. On each touch-down, onTouchEvent
 * finds the row under the finger and passes every later event to that row's handleSlideTouch. When
 * the row claims the gesture, the event becomes a cancel, so the list does not also scroll or
 * click. The adapter wraps each inflated item in a SlideView and labels it from the record's
 * trigger columns. Through SlideStateListener it closes the open row when another row changes
 * state, and it passes taps on the holder view to an OnDeleteListener with the record's _id.
 */
package com.fennonex.immobilizer.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennonex.immobilizer.R;

public class SlideDeleteListView extends ListView {
	
	/**
	 * This is the row chosen at the last ACTION_DOWN; it is null when that touch started outside
	 * any row.
	 */
	private SlideView touchedView;
	
	public SlideDeleteListView(Context context) {
		super(context);
	}
	
	public SlideDeleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlideDeleteListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			final int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// getChildAt takes an index among the visible children, so the first visible
				// position is subtracted; e.g. position 12 with first visible 10 gives child 2.
				// The cast relies on every child being a SlideView, as newView builds them.
				touchedView = (SlideView) getChildAt(position
						- getFirstVisiblePosition());
			} else {
				touchedView = null;
			}
		}
		if (touchedView != null && touchedView.handleSlideTouch(ev)) {
			// Rewriting the event as a cancel makes the ListView drop its own press or scroll
			// handling while the row drags.
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Caches one row's views. newView sets nameView and timeView after construction.
	 */
	static class ViewHolder {
		protected View itemView;
		protected TextView nameView;
		protected TextView timeView;
		protected ViewGroup holderView;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException(
						"itemView may not be null");
			}

			this.itemView = itemView;
			// The holder view is searched across the whole SlideView, which includes the added
			// item layout.
			holderView = (ViewGroup) itemView.findViewById(R.id.holder);
		}

	}
	
	public static class TriggerCursorAdapter extends CursorAdapter {
		private Context context;
		private LayoutInflater inflater;
		private OnDeleteListener deleteListener;
		/**
		 * This is the row last reported as slid open, or null.
		 */
		private SlideView openSlideView;
		
		public TriggerCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// A recycled row may have been slid open for another record.
			view.scrollTo(0, 0);
			// Captured for the delete listener, which is rebound below on every bind.
			final int id = cursor.getInt(cursor.getColumnIndex("_id"));
			holder.nameView.setText("");
			int acc = cursor.getInt(cursor.getColumnIndex("acc"));
			int angletrigger = cursor.getInt(cursor.getColumnIndex("angletrigger"));
			int doortrigger = cursor.getInt(cursor.getColumnIndex("doortrigger"));
			int tilttrigger = cursor.getInt(cursor.getColumnIndex("tilttrigger"));
		    int disarm = cursor.getInt(cursor.getColumnIndex("disarm"));
		    String creattime = cursor.getString(cursor.getColumnIndex("creattime"));
		    int sensorfulltrigger = cursor.getInt(cursor.getColumnIndex("Sensor_full_trigger"));
		    int sensorwarnaway = cursor.getInt(cursor.getColumnIndex("sensor_warn_away"));
		    int poweroff = cursor.getInt(cursor.getColumnIndex("poweroff"));
		    int ignition = cursor.getInt(cursor.getColumnIndex("ignition"));
		    int hood = cursor.getInt(cursor.getColumnIndex("hood"));
		    int trunk = cursor.getInt(cursor.getColumnIndex("trunk"));
		    int zone2 = cursor.getInt(cursor.getColumnIndex("zone2"));
		    int brakedetected = cursor.getInt(cursor.getColumnIndex("brakedetected"));
	        
		    // Each later flag overwrites the earlier text, so the last set flag in this order
		    // wins; e.g. a record with doortrigger 1 and hood 1 shows the hood text. With no flag
		    // set, the generic text stays.
		    holder.nameView.setText(context.getResources().getString(R.string.msg_other_trigger));
    		
    		if(acc==1) {
    			holder.nameView.setText(context.getResources().getString(R.string.msg_acc_trigger));
    		}
    		
    		if (doortrigger==1) {
    			holder.nameView.setText(context.getResources().getString(R.string.msg_door_trigger));
			}
    		
    		if (tilttrigger==1) {
    			holder.nameView.setText(context.getResources().getString(R.string.msg_tilt_trigger));
			}
    		if (trunk==1) {
    			holder.nameView.setText(context.getResources().getString(R.string.msg_trunk_trigger));
			}
    		if (sensorfulltrigger==1) {
    			holder.nameView.setText(context.getResources().getString(R.string.msg_sensor_full_trigger));
			}
    		if (sensorwarnaway==1) {
    			holder.nameView.setText(context.getResources().getString(R.string.msg_sensor_warn_trigger));
			}
    		if (poweroff==1) {
    			// The poweroff label joins two strings with a line break.
    			holder.nameView.setText(context.getResources().getString(R.string.msg_poweroff_left_trigger) +" \n " + 
    					context.getResources().getString(R.string.msg_poweroff_right_trigger));
			}
    		if (hood==1) {
    			holder.nameView.setText(context.getString(R.string.msg_hood_trigger));
			}
    		if (ignition==1) {
    			holder.nameView.setText(context.getString(R.string.msg_ignition_trigger));
			}
    		if (zone2==1) {
    			holder.nameView.setText(context.getString(R.string.msg_zone_trigger));
			}
    		if (brakedetected==1) {
    			holder.nameView.setText(context.getString(R.string.msg_brake_detected_trigger));
			}
    		holder.timeView.setText(creattime);
			// The listener is replaced on every bind, so a recycled row reports the id of its
			// current record.
			holder.holderView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (deleteListener != null) {
						deleteListener.onDelete(id);
					}
				}
			});
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The item is inflated without a parent and then placed into the SlideView's content
			// layout.
			View itemView = inflater.inflate(R.layout.triggeritem_layout, null);

			// Uses the adapter's stored context, not the parameter.
			SlideView slideView = new SlideView(this.context);
			slideView.setContentView(itemView);
			slideView.setOnSlideListener(new SlideStateListener());

			ViewHolder holder = new ViewHolder(slideView);
			holder.nameView = (TextView) itemView.findViewById(R.id.triggername);
			holder.timeView = (TextView) itemView.findViewById(R.id.triggertime);
			slideView.setTag(holder);

			return slideView;
		}
		
		public void setOnDeleteListener(OnDeleteListener listener) {
			deleteListener = listener;
		}
		
		private class SlideStateListener implements SlideView.OnSlideListener {

			@Override
			public void onStateChange(View view, int state) {
				// A state change from any other row, including a plain touch-down, closes the open
				// row.
				if (openSlideView != null && openSlideView != view) {
					openSlideView.close();
					openSlideView = null;
				}
				// 2: the item has been slid open
				if (state == 2) {
					openSlideView = (SlideView) view;
				}
			}

		}
		
		public interface OnDeleteListener {
			void onDelete(int id);
		}
	}
}
