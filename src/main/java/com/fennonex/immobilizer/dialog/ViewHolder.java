/*
 * Wraps a dialog's root view and caches child lookups by id in a SparseArray, so the setText and
 * setOnClickListener helpers search for each view only once.
 */
package com.fennonex.immobilizer.dialog;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ViewHolder {

    private View itemView;
    private SparseArray<View> views;

    private ViewHolder(View itemView) {
        this.itemView = itemView;
        views = new SparseArray<>();
    }

    public static ViewHolder from( View itemView ){
        return new ViewHolder( itemView );
    }

    /**
     * 用来找到view，找到后缓存
     */
    public <T extends View> T getView( int viewId ){
        View view = views.get( viewId );
        // An id that is not found caches null, so it is searched again on the next call.
        if( view == null ){
            view = itemView.findViewById( viewId );
            views.put(viewId, view);
        }
        // The cast is unchecked, so the caller's expected type must match; setText fails with
        // ClassCastException on a view that is not a TextView.
        return (T) view;
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener){
        getView(viewId).setOnClickListener(listener);
    }

    public void setText(int viewId, String text) {
        ((TextView)getView(viewId)).setText(text);
    }
}
