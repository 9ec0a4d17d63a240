/*
 * Shows and edits the auto re-arm mode of the central device whose address is saved under
 * "central_address" in the "immobilizer" preferences. Three segmented buttons map to the codes
 * "00", "01" and "10", which are kept in the function-setup content provider row whose client
 * address matches. onCreate picks a layout, finds the views and binds the listeners, then posts
 * message 0 so the handler starts LoadStateTask. That task queries the row off the main thread and
 * checks the matching button while a loading dialog shows. Each selection change writes its code
 * back, and the back button or back key opens a settings screen picked by the saved central type.
 */
package com.fennonex.immobilizer.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class AutoRe_ARM_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private Dialog dialog;
    private LoadingDialog progressDialog;
    private LayoutInflater layoutInflater;
    /**
     * The handler is built during construction on the main thread, so its messages, and the
     * AsyncTask started from them, run on the main looper.
     */
    private InitHandler handler = new InitHandler();
    private SegmentedGroup segmentedGroup;
    private Button backButton;

    public AutoRe_ARM_Activity() {
        super();
        progressDialog = null;
        dialog = null;
    }

    /**
     * This is a raw AsyncTask: doInBackground hands the Cursor to onPostExecute as an Object, and
     * onPostExecute owns the cursor and closes it.
     */
    public class LoadStateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... objects) {
            SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
            String centralAddress = sharedPreferences.getString("central_address", "");
            // Runs on a worker thread and selects only the rows for the saved central address.
            return getContentResolver().query(
                    FunctionSetupColumns.contentUri,
                    null,
                    FunctionSetupColumns.bleClientAddress + "=?",
                    new String[]{centralAddress},
                    null
            );
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Cursor cursor = null;
            try {
                cursor = (Cursor) result;
                // Only the first matching row is read. For example, a stored "01" checks off_btn.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    String autoRe_ARM = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.autoReArm));
                    // Any other code leaves the buttons as the layout set them.
                    if (!TextUtils.isEmpty(autoRe_ARM)) {
                        if (autoRe_ARM.equals("00")) {
                            // Listeners are already bound, so a check that changes the selection
                            // also fires onCheckedChanged, which writes the same code back to the
                            // provider.
                            segmentedGroup.check(R.id.on_with_lock_btn);
                        } else if (autoRe_ARM.equals("01")) {
                            segmentedGroup.check(R.id.off_btn);
                        } else if (autoRe_ARM.equals("10")) {
                            segmentedGroup.check(R.id.on_without_btn);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is null only if initViews has not run, and onCreate runs initViews before
            // the task is started.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    private class InitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 starts a load; other messages are ignored.
            if (msg.what == 0) {
                new LoadStateTask().execute();
            }
        }
    }

    /**
     * Must run before bindListeners, which uses the views found here.
     */
    public void initViews() {
        layoutInflater = (LayoutInflater) AutoRe_ARM_Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = LoadingDialog.createDialog(AutoRe_ARM_Activity.this, getResources().getString(R.string.text_dialog_prgress), false, null);
        segmentedGroup = findViewById(R.id.autore_arm_segmented);
        backButton = findViewById(R.id.back);
    }

    public void bindListeners() {
        segmentedGroup.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * The permission hooks do nothing here, so a grant only shows the base class's toast.
     */
    @Override
    public void onReadStorageGranted() {

    }

    @Override
    public void onOtherPermissionGranted() {

    }

    @Override
    public void onWriteStorageGranted() {

    }

    @Override
    public void onCustomPermissionGranted() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        String language = getResources().getConfiguration().locale.getLanguage();
        // Any locale whose language code contains "es" gets the Spanish layout. Both layouts have
        // to provide the ids looked up in initViews.
        if (!TextUtils.isEmpty(language) && language.contains("es")) {
            setContentView(R.layout.activity_auto_re_arm_spain);
        } else {
            setContentView(R.layout.activity_auto_re_arm);
        }
        initViews();
        bindListeners();
        // Posting the message instead of starting the task directly defers the load until onCreate
        // has returned and the views exist.
        handler.sendEmptyMessage(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the same place as the back button. False is
        // returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToSettings();
        }
        return false;
    }

    /**
     * A central type of "00" goes to the seven-thousand settings screen. Anything else, including
     * no saved type, goes to the two-thousand-eight screen. Either way the extra "operation_opton"
     * is set to "back".
     */
    public void returnToSettings() {
        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
        sharedPreferences.getString("central_address", "");
        String central_type = sharedPreferences.getString("central_type", "");
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("operation_opton", "back");
        returnIntent.putExtras(bundle);
        if (!TextUtils.isEmpty(central_type) && central_type.equals("00")) {
            returnIntent.setClass(this, Setting_Seven_thousand_Activity.class);
        } else {
            returnIntent.setClass(this, Setting_Two_thousand_eight_Activity.class);
        }
        startActivity(returnIntent);
        ActivityStack.getInstance().finishActivity(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        ContentValues contentValues = new ContentValues();
        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
        String centralMAC = sharedPreferences.getString("central_address", "");
        // The default label shares the first case, so an unknown id also stores "00".
        switch (checkedId) {
            case R.id.on_with_lock_btn:
            default:
                contentValues.put(FunctionSetupColumns.autoReArm, "00");
                break;
            case R.id.off_btn:
                contentValues.put(FunctionSetupColumns.autoReArm, "01");
                break;
            case R.id.on_without_btn:
                contentValues.put(FunctionSetupColumns.autoReArm, "10");
                break;
        }
        // Only existing rows whose client address equals the saved one are updated; nothing is
        // inserted if none match.
        getContentResolver().update(
                FunctionSetupColumns.contentUri, contentValues, FunctionSetupColumns.bleClientAddress + "=?", new String[]{centralMAC}
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                returnToSettings();
                break;
            default:
                break;
        }
    }
}
