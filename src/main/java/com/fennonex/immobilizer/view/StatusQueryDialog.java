/*
 * Shows a modal overlay dialog with a title and five status value fields that callers fill through
 * the getters. build inflates the layout, hides the title, creates the Dialog with an overlay
 * window type and makes a tap on the body dismiss it. setTitle stores a title. show makes the
 * title visible and falls back to the text_notice string when no title was set. Call build before
 * any getter, setTitle or show, since they use the views it creates.
 */
package com.fennonex.immobilizer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennonex.immobilizer.R;

public class StatusQueryDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout layoutBg,bodyLayout;
	private TextView titleView;
	private TextView immobilizerView;
	private TextView antiCarjackingView;
	private TextView lockStatusView;
	private TextView valetView;
	private TextView armDisarmView;
	private Display display;
	private boolean hasTitle = false;
	private boolean hasMessage = false;
	private boolean hasPosButton = false;
	private boolean hasNegButton = false;

	public StatusQueryDialog(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * Without setTitle the title shows text_notice; after setTitle it keeps the text that setTitle
	 * set.
	 */
	private void updateContent() {
		if (!hasTitle && !hasMessage) {
			titleView.setText(context.getResources().getString(R.string.text_notice));
			titleView.setVisibility(View.VISIBLE);
		}
		if (hasTitle) {
			titleView.setVisibility(View.VISIBLE);
		}

	}

	public StatusQueryDialog build() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_status_query_dialog, null);
		layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		bodyLayout = (LinearLayout) view.findViewById(R.id.bodylayout);
		titleView = (TextView) view.findViewById(R.id.txt_title);
		immobilizerView = (TextView) view.findViewById(R.id.immobilizer_on_value_txt);
		antiCarjackingView = (TextView) view.findViewById(R.id.anti_carjacking_on_off_value_txt);
		lockStatusView = (TextView) view.findViewById(R.id.lock_unlock_status_value_txt);
		valetView = (TextView) view.findViewById(R.id.valet_on_off_value_txt);
		antiCarjackingView = (TextView) view.findViewById(R.id.anti_carjacking_on_off_value_txt);
		armDisarmView = (TextView) view.findViewById(R.id.arm_disarm__status_value_txt);
		// The title stays hidden until show.
		titleView.setVisibility(View.GONE);
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.setContentView(view);
		// Width is 85% of the display width, e.g. 720 px gives 612 px.
		layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), LayoutParams.WRAP_CONTENT));
		// With no buttons, a tap on the body is the only way shown here to dismiss the dialog.
		bodyLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return this;
	}

	public TextView getAntiCarjackingView() {
		return antiCarjackingView;
	}

	public TextView getArmDisarmView() {
		return armDisarmView;
	}

	public TextView getImmobilizerView() {
		return immobilizerView;
	}

	public TextView getLockStatusView() {
		return lockStatusView;
	}

	public TextView getValetView() {
		return valetView;
	}

	

	public StatusQueryDialog setTitle(String title) {
		hasTitle = true;
		// An empty title falls back to the name string resource.
		if ("".equals(title)) {
			titleView.setText(context.getResources().getString(R.string.name));
		} else {
			titleView.setText(title);
		}
		return this;
	}

	/**
	 * Requires build, because updateContent and dialog use its views.
	 */
	public void show() {
		updateContent();
		dialog.show();
	}

}
