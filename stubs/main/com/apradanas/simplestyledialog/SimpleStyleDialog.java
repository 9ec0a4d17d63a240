package com.apradanas.simplestyledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the simple-style dialog library (com.apradanas.simplestyledialog), which no
 * registry serves: a plain dialog with a title, a message, a yes and a no button, under the
 * names of its own. A button shows only once it is given; a click calls its callback,
 * which closes the dialog itself.
 */
public class SimpleStyleDialog extends Dialog {

	/** The click callback of a button. */
	public interface Callback {
		void onClick(SimpleStyleDialog dialog);
	}

	private final TextView titleView, messageView;
	private final Button yesButton, noButton;

	public SimpleStyleDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		titleView = new TextView(context);
		messageView = new TextView(context);
		LinearLayout buttons = new LinearLayout(context);
		noButton = new Button(context);
		yesButton = new Button(context);
		noButton.setVisibility(View.GONE);
		yesButton.setVisibility(View.GONE);
		buttons.addView(noButton);
		buttons.addView(yesButton);
		layout.addView(titleView);
		layout.addView(messageView);
		layout.addView(buttons);
		setContentView(layout);
	}

	public SimpleStyleDialog title(String title) {
		titleView.setText(title);
		return this;
	}

	public SimpleStyleDialog message(String message) {
		messageView.setText(message);
		return this;
	}

	public SimpleStyleDialog positive(String text, Callback callback) {
		bind(yesButton, text, callback);
		return this;
	}

	public SimpleStyleDialog negative(String text, Callback callback) {
		bind(noButton, text, callback);
		return this;
	}

	private void bind(Button button, String text, final Callback callback) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null)
					callback.onClick(SimpleStyleDialog.this);
			}
		});
	}
}
