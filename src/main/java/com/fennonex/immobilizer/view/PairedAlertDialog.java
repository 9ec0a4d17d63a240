/*
 * Builds a modal overlay dialog with a title, a name field, a password field and up to two
 * buttons, configured through chained calls. build must run first: it inflates the layout, hides
 * the title, the buttons and the divider, and creates the Dialog. setTitle, setPositiveButton and
 * setNegativeButton then fill in text and listeners and set flags. show passes those flags to
 * updateButtons, which decides which views become visible and which background each button gets,
 * and then displays the dialog.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennonex.immobilizer.R;

public class PairedAlertDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout layoutBg;
	private TextView titleView;
	private ImageView lineView;
	private TextView nameView;
	private EditText nameEdit;
	private TextView passwordView;
	private EditText passwordEdit;
	private Button posButton, negButton;
	private Display display;
	/**
	 * These flags record which setters ran; updateButtons reads them only when show is called.
	 */
	private boolean hasTitle = false;
	private boolean hasMessage = false;
	private boolean hasPosButton = false;
	private boolean hasNegButton = false;

	public PairedAlertDialog(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * Visibility and backgrounds come from the flags. Example: after only setPositiveButton,
	 * hasPosButton is true and hasNegButton is false, so the positive button shows with the single
	 * background and the divider stays hidden.
	 */
	private void updateButtons() {
		if (!hasTitle && !hasMessage) {
			titleView.setText("提示");
			titleView.setVisibility(View.VISIBLE);
		}
		if (hasTitle) {
			titleView.setVisibility(View.VISIBLE);
		}

		// With no button set, the positive button gets a fixed default text and a listener that
		// only dismisses, so a button is still shown even though build turns off closing by an
		// outside touch.
		if (!hasPosButton && !hasNegButton) {
			posButton.setText("确定");
			posButton.setVisibility(View.VISIBLE);
			posButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
			posButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		// With two buttons, each gets a side-specific background and the divider between them is
		// shown.
		if (hasPosButton && hasNegButton) {
			posButton.setVisibility(View.VISIBLE);
			posButton
					.setBackgroundResource(R.drawable.alertdialog_right_selector);
			negButton.setVisibility(View.VISIBLE);
			negButton
					.setBackgroundResource(R.drawable.alertdialog_left_selector);
			lineView.setVisibility(View.VISIBLE);
		}

		if (hasPosButton && !hasNegButton) {
			posButton.setVisibility(View.VISIBLE);
			posButton
					.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}

		if (!hasPosButton && hasNegButton) {
			negButton.setVisibility(View.VISIBLE);
			negButton
					.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}

	public PairedAlertDialog build() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_pairedalertdialog, null);
		layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		titleView = (TextView) view.findViewById(R.id.txt_title);
		// The title, both buttons and the divider start hidden; updateButtons shows only the ones
		// in use.
		titleView.setVisibility(View.GONE);
		nameView = (TextView) view.findViewById(R.id.name_txt);
		passwordView = (TextView) view.findViewById(R.id.password_txt);
		negButton = (Button) view.findViewById(R.id.btn_neg);
		negButton.setVisibility(View.GONE);
		posButton = (Button) view.findViewById(R.id.btn_pos);
		posButton.setVisibility(View.GONE);
		lineView = (ImageView) view.findViewById(R.id.img_line);
		lineView.setVisibility(View.GONE);
		nameEdit = (EditText) view.findViewById(R.id.name_edit);
		passwordEdit = (EditText) view.findViewById(R.id.password_edit);
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// From API level 26 the overlay window type replaces the system alert type, so the dialog
		// can appear outside an activity window.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// Width is 85% of the default display width in pixels, e.g. 1080 px gives 918 px; the
		// height follows the content.
		layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display
				.getWidth() * 0.85), LayoutParams.WRAP_CONTENT));
		return this;
	}

	
	/**
	 * This is valid only after build; callers read the entered text from it once the user presses
	 * a button.
	 */
	public EditText getNameEdit() {
		return nameEdit;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public EditText getPasswordEdit() {
		return passwordEdit;
	}

	/**
	 * Only an exactly empty string selects the text_ok resource. The listener must not be null,
	 * because the click wrapper calls it before dismissing.
	 */
	public PairedAlertDialog setNegativeButton(String text,
			final android.view.View.OnClickListener listener) {
		hasNegButton = true;
		if ("".equals(text)) {
			negButton.setText(context.getResources().getString(R.string.text_ok));
		} else {
			negButton.setText(text);
		}
		negButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * Follows the same rules as setNegativeButton: empty text gives text_ok, and the listener runs
	 * first and then the dialog dismisses.
	 */
	public PairedAlertDialog setPositiveButton(String text,
			final android.view.View.OnClickListener listener) {
		hasPosButton = true;
		if ("".equals(text)) {
			posButton.setText(context.getResources().getString(R.string.text_ok));
		} else {
			posButton.setText(text);
		}
		posButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public PairedAlertDialog setTitle(String title) {
		hasTitle = true;
		// An empty title is replaced by a fixed placeholder text.
		if ("".equals(title)) {
			titleView.setText("标题");
		} else {
			titleView.setText(title);
		}
		return this;
	}

	/**
	 * Call this after build and after all setters, because the flags are applied to the views only
	 * here.
	 */
	public void show() {
		updateButtons();
		dialog.show();
	}

}
