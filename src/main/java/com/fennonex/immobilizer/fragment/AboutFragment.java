/*
 * Displays the about screen: onCreateView inflates the about layout and returns it, keeping the
 * hosting activity and the view in fields.
 */
package com.fennonex.immobilizer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennonex.immobilizer.R;

public class AboutFragment extends Fragment {
    private Context context = null;
    private View rootView 	= null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // With a null parent, the layout parameters on the layout's root element are ignored.
        rootView = inflater.inflate(R.layout.activity_about, null);

        return rootView;
    }

}
