/*
 * Shows a title and a message, then asks the user to grant the draw-over-other-apps permission.
 * newInstance packs the two strings into the fragment arguments and keeps the context in a static
 * field. onCreate reads the strings back, and convertView fills the layout and wires the two
 * buttons. Cancel clears VehicleActivity.pendingPasswordInput and finishes every activity through
 * ActivityStack. OK clears the same flag and opens the system overlay settings page for this
 * package.
 */
package com.fennonex.immobilizer.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.VehicleActivity;
import com.fennonex.immobilizer.util.ActivityStack;

/**
 * 确认弹窗
 */
public class ConfirmDialog extends BaseDialog {

    /**
     * Static, so every instance shares it and it holds the context from the latest newInstance
     * call; the OK button reads its package name.
     */
    private static Context appContext;
    private String title;
    private String message;
    //应用浮窗权限请求码
    public static int overlayRequestCode = 1234;

    /**
     * The keys "title" and "message" must match the ones read in onCreate; unlike plain fields,
     * the arguments bundle survives the fragment being recreated.
     */
    public static ConfirmDialog newInstance(Context context,String title,String message ){
        appContext = context;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message",message);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.confirm_layout;
    }

    @Override
    public void convertView(final ViewHolder holder, final BaseDialog dialog){
        holder.setText(R.id.title, title);
        // Both values come from onCreate and stay null if the dialog was created without
        // arguments.
        holder.setText(R.id.message, message);

        holder.setOnClickListener(R.id.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while closing is caught and dropped, so the click simply
                // ends.
                try {
                    dialog.dismiss();
                    VehicleActivity.pendingPasswordInput = false;
                    ActivityStack.getInstance().finishAllActivities();
                } catch (Exception ex) {
                }
            }
        });

        holder.setOnClickListener(R.id.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    VehicleActivity.pendingPasswordInput = false;
                    dialog.dismiss();//跳转到开启权限界面
                    // The package: URI makes settings open directly on this app's entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION , Uri.parse("package:" + appContext.getPackageName()));
                    // The result comes back under overlayRequestCode, which is 1234.
                    startActivityForResult(intent ,overlayRequestCode);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        title = arguments.getString("title");
        message = arguments.getString("message");
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void bindView(View view) {

    }
}
