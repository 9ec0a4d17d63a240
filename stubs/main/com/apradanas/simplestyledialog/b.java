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
 * shrunk names the app calls. A button shows only once it is given; a click calls its callback,
 * which closes the dialog itself.
 */
public class b extends Dialog {

	/** The click callback of a button. */
	public interface c {
		void a(b dialog);
	}

	private final TextView titleView, messageView;
	private final Button yesButton, noButton;

	public b(Context context) {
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

	/** Title. */
	public b u(String title) {
		titleView.setText(title);
		return this;
	}

	/** Message. */
	public b q(String message) {
		messageView.setText(message);
		return this;
	}

	/** Yes button. */
	public b s(String text, c callback) {
		bind(yesButton, text, callback);
		return this;
	}

	/** No button. */
	public b o(String text, c callback) {
		bind(noButton, text, callback);
		return this;
	}

	private void bind(Button button, String text, final c callback) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null)
					callback.a(b.this);
			}
		});
	}
}
