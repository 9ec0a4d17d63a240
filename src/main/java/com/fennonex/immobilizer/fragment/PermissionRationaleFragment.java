/*
 * Shows a permission dialog whose message is a string resource id passed in the arguments. OK
 * sends the user to the system request to exempt this app from battery optimizations; cancel only
 * closes the dialog. The context that OK uses is captured in onAttach.
 */
package com.fennonex.immobilizer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.fennonex.immobilizer.R;

public class PermissionRationaleFragment extends DialogFragment {
    private Context context = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Callers must supply ARG_TEXT: with no arguments getArguments returns null and this
        // throws, and a missing key yields 0, which getString rejects.
        int messageId = args.getInt("ARG_TEXT");
        StringBuilder messageBuilder = new StringBuilder(getString(messageId));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_title)
                .setMessage(messageBuilder)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // context is set in onAttach, which comes before onCreateDialog in the
                        // fragment lifecycle.
                        String packName = context.getPackageName();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The package: URI names this app as the one to exempt.
                        intent.setData(Uri.parse("package:" + packName));
                        context.startActivity(intent);
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
