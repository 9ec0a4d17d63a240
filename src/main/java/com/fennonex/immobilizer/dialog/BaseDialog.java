/*
 * A dialog fragment whose subclasses supply a layout and three hooks: onCreateView inflates the
 * layout and runs initView, convertView and bindView in that order, and onStart sizes the window
 * from the width and height set through the chained setters before showDialog is called.
 */
package com.fennonex.immobilizer.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's dialogs: the view is inflated from getLayoutId() and handed to convertView
 * in a ViewHolder. Width and height are in dp; 0 keeps the content's size.
 */
public abstract class BaseDialog extends DialogFragment {
    protected int layoutId;
    private int dialogWidth;
    private int dialogHeight;

    public abstract int getLayoutId();

    public abstract void convertView(ViewHolder holder, BaseDialog dialog);

    public abstract void initView(View view);

    public abstract void bindView(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container; the fragment adds the returned view itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        convertView(ViewHolder.from(view), this);
        bindView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is used as a plain embedded fragment, and then no
        // size is applied.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(toPixels(dialogWidth), toPixels(dialogHeight));
        }
    }

    private int toPixels(int dp) {
        if (dp <= 0) {
            return WindowManager.LayoutParams.WRAP_CONTENT;
        }
        // Rounds to the nearest pixel: 101 dp at density 1.5 is 151.5, plus 0.5 gives 152.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public BaseDialog setDialogWidth(int width) {
        dialogWidth = width;
        return this;
    }

    public BaseDialog setDialogHeight(int height) {
        dialogHeight = height;
        return this;
    }

    public BaseDialog showDialog(FragmentManager manager) {
        // The class's simple name is the fragment tag, so each dialog class has its own tag.
        show(manager, getClass().getSimpleName());
        return this;
    }
}
