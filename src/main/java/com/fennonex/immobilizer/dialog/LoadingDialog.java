/*
 * A dialog whose content is drawn entirely by a ViewConvertListener: convertView hands the holder
 * and the dialog to it. The listener is saved to the instance state and read back in onCreate, so
 * it follows the fragment through recreation. The layout id comes from the inherited layoutId
 * field.
 */
package com.fennonex.immobilizer.dialog;

import android.os.Bundle;
import android.view.View;

public class LoadingDialog extends BaseDialog {
    private ViewConvertListener listener;

    @Override
    public int getLayoutId() {
        return layoutId;
    }

    @Override
    public void convertView(ViewHolder holder, final BaseDialog dialog) {
        // With no listener, the layout shows exactly as it was inflated.
        if (listener != null) {
            listener.convert(holder, dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            listener = savedInstanceState.getParcelable("listener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("listener", listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void bindView(View view) {

    }
}
