/*
 * Forwards each click to onCustomPermissionGranted on the activity field, which must be set before
 * any click.
 */
package com.fennonex.immobilizer.activity;

import android.view.View;

class ActivityClickListener implements View.OnClickListener {

    BaseAppCompatActivity activity;

    @Override
    public void onClick(View view) {
        activity.onCustomPermissionGranted();
    }
}
