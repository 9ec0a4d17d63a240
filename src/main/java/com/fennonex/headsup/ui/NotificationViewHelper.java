/*
 * Builds and toggles parts of a notification layout. It inflates tinted action buttons into a
 * container, finds the action-button and linear-layout groups by id, shows or hides the button
 * container, and removes every child from a group. createColorFilter is shared with
 * ReadNotificationView, which overrides addButton to change the text and icon colours.
 */
package com.fennonex.headsup.ui;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennonex.headsup.R;

public class NotificationViewHelper {
    // Paints every pixel in the given RGB colour while keeping its alpha.
    protected static ColorFilter createColorFilter(int targetColor) {
        int red = ((targetColor & 0xff0000) / 0xffff);
        int green = ((targetColor & 0xff00) / 0xff);
        int blue = (targetColor & 0xff);
        // RGB multipliers are zero, so the fifth-column offsets alone set each channel, while the
        // alpha row keeps the source alpha; Color.BLACK gives offsets of 0, 0 and 0.
        float[] matrix = {
                0, 0, 0, 0, red,
                0, 0, 0, 0, green,
                0, 0, 0, 0, blue,
                0, 0, 0, 1, 0};
        return new ColorMatrixColorFilter(matrix);
    }

    public void addButton(ViewGroup parent, String label, Drawable drawable, OnClickListener listener, float textSizeScale) {
        // Inflating with parent attaches the button and returns parent itself, so the new button
        // is its last child.
        Button floatButton = (Button) ((ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.button_notification, parent))
                .getChildAt(parent.getChildCount() - 1);
        floatButton.setText(label);
        // getTextSize is in pixels, so the scaled size is set in pixels too; for example 40px at
        // scale 1.5 becomes 60px.
        floatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, floatButton.getTextSize() * textSizeScale);
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint does not reach other drawables
            // loaded from the same resource.
            drawable.mutate().setColorFilter(createColorFilter(Color.BLACK));
            floatButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        floatButton.setOnClickListener(listener);
    }

    public void prepareLayout(LinearLayout notification) {
    }

    public ViewGroup findActionButtons(LinearLayout notification) {
        return (ViewGroup) notification.findViewById(R.id.action_buttons);
    }

    public ViewGroup findLinearLayout(LinearLayout notification) {
        return (ViewGroup) notification.findViewById(R.id.linearLayout);
    }

    public void hideButtonContainer(LinearLayout notification) {
        notification.findViewById(R.id.button_container).setVisibility(View.GONE);
    }

    public void resetLayout(LinearLayout notification) {
    }

    public void removeAllChildViews(ViewGroup buttons) {
        // Removing index 0 until the count reaches zero empties the group; a group that is already
        // empty is left untouched.
        while (buttons.getChildCount() > 0) {
            buttons.removeViewAt(0);
        }
    }

    public void showButtonContainer(LinearLayout notification, int flags) {
        notification.findViewById(R.id.button_container).setVisibility(View.VISIBLE);
    }
}
