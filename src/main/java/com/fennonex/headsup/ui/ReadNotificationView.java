/*
 * A variant of NotificationViewHelper for a read-style layout. The constructor points the given
 * ViewStub at activity_read_inner, and addButton repeats the base button setup but gives the
 * button black text and a dark grey icon tint.
 */
package com.fennonex.headsup.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.fennonex.headsup.R;

public class ReadNotificationView extends NotificationViewHelper {
    /**
     * Only sets the layout resource; the stub is not inflated here.
     */
    public ReadNotificationView(ViewStub stub) {
        stub.setLayoutResource(R.layout.activity_read_inner);
    }

    @Override
    public void addButton(ViewGroup parent, String label, Drawable drawable, OnClickListener listener, float textSizeScale) {
        Button floatButton = (Button) ((ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.button_notification, parent))
                .getChildAt(parent.getChildCount() - 1);
        floatButton.setText(label);
        floatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, floatButton.getTextSize() * textSizeScale);
        // Text colour is set explicitly here, unlike the base addButton, which keeps the layout's
        // colour.
        floatButton.setTextColor(Color.BLACK);
        if (drawable != null) {
            // Color.DKGRAY, 0xff444444, gives offsets of 68, 68 and 68, a dark grey.
            drawable.mutate().setColorFilter(createColorFilter(Color.DKGRAY));
            floatButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        floatButton.setOnClickListener(listener);
    }
}
