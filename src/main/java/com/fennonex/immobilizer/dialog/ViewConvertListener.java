/*
 * Base class for callbacks that fill a dialog's views, made Parcelable so a dialog can keep one in
 * its saved state. Nothing is written to the parcel, so CREATOR rebuilds an anonymous listener
 * whose convert does nothing. A restored listener therefore leaves the layout untouched.
 */
package com.fennonex.immobilizer.dialog;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ViewConvertListener implements Parcelable {

    protected abstract void convert(ViewHolder holder, BaseDialog dialog);

    public ViewConvertListener() {
    }

    protected ViewConvertListener(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ViewConvertListener> CREATOR = new Creator<ViewConvertListener>() {
        @Override
        public ViewConvertListener createFromParcel(Parcel source) {
            return new ViewConvertListener(source) {
                @Override
                protected void convert(ViewHolder holder, BaseDialog dialog) {

                }
            };
        }

        @Override
        public ViewConvertListener[] newArray(int size) {
            return new ViewConvertListener[size];
        }
    };
}
