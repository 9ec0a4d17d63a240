/*
 * Shows a two-option segmented choice for the current central's lock/unlock time and keeps it in
 * the function-setup provider row whose bleClientAddress equals the "central_address" preference.
 * After the views are bound, onCreate sends a handler message that starts LoadSettingTask, which
 * queries that row off the main thread and checks the stored option while a loading dialog is
 * shown. Every later checked change writes "0" or "1" straight back to the same row. The back
 * button and the back key both open a settings screen chosen by the "central_type" preference and
 * finish this activity through ActivityStack.
 */
package com.fennonex.immobilizer.activity;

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
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class Lock_Unlock_Time_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private SegmentedGroup radioGroup;
    private Button backButton;
    private TextView titleText;

    /**
     * Created in initViews, shown in LoadSettingTask.onPreExecute and dismissed in onPostExecute;
     * the null checks there keep the task from failing if it was not created.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Built during activity construction on the main thread, so its messages and the task it
     * starts begin on the main looper.
     */
    private LoadHandler loadHandler = new LoadHandler();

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
    public void onReadStorageGranted() {

    }

    /**
     * A central type of exactly "00" returns to Setting_Seven_thousand_Activity; any other value,
     * including the empty default when nothing is stored, returns to
     * Setting_Two_thousand_eight_Activity, and either screen receives "operation_opton" set to
     * "back".
     */
    public void goBack(){
        SharedPreferences shared = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
        String centralType = shared.getString("central_type", "");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("operation_opton", "back");
        intent.putExtras(bundle);
        if (!TextUtils.isEmpty(centralType) && centralType.equals("00")) {
            intent.setClass(this, Setting_Seven_thousand_Activity.class);
        }else{
            intent.setClass(this, Setting_Two_thousand_eight_Activity.class);
        }
        startActivity(intent);
        // Finishing through ActivityStack, not finish() alone, keeps the stack that onCreate added
        // this activity to in step.
        ActivityStack.getInstance().finishActivity(this);
    }

    public void bindListeners() {
        radioGroup.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);
    }

    public void initViews() {
        // Must run before onCreate sends the load message so that onPreExecute finds the dialog to
        // show.
        progressDialog = LoadingDialog.createDialog(this, getResources().getString(R.string.text_dialog_prgress), false, null);
        radioGroup = (SegmentedGroup)findViewById(R.id.lock_unlock_time_segmented);
        backButton = (Button)findViewById(R.id.back);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText("   " + getResources().getString(R.string.title_lock_unlock_time));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences shared = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
        String macAddress = shared.getString("central_address", "");
        ContentValues values = new ContentValues();
        // "1" for the three_five option, "0" otherwise
        String time = "0";
        // Any id other than three_five, including zero_five, stores "0".
        if (checkedId == R.id.three_five_radio_btn)
            time = "1";
        values.put(FunctionSetupColumns.lockUnlockTime, time);
        getContentResolver().update(FunctionSetupColumns.contentUri, values,
                FunctionSetupColumns.bleClientAddress + "=?", new String[] {macAddress});
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back:
                goBack();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_lock_unlock_time);
        initViews();
        bindListeners();
        // What 0 is the only value LoadHandler acts on; the listeners are already bound, so the
        // load's check reaches onCheckedChanged.
        loadHandler.sendEmptyMessage(0);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same route as the back button instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }
    
    // Loads the stored lock/unlock time of the current central and checks the matching option
    public class LoadSettingTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected Object doInBackground(Object... value) {
            // Runs off the main thread and hands the still-open cursor to onPostExecute, which
            // owns and closes it.
            Cursor cursor = null;
            SharedPreferences shared = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
            String macAddress = shared.getString("central_address", "");
            cursor = getContentResolver().query(FunctionSetupColumns.contentUri, null, FunctionSetupColumns.bleClientAddress + "=?", new String[]{macAddress}, null);
            return cursor;
        }
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Cursor cursor = null;
            try {
                cursor = (Cursor)result;
                if (cursor != null) {
                    // Only the first matching row is read; an empty value or one other than "0" or
                    // "1" leaves neither option checked.
                    if (cursor.getCount() > 0 && cursor.moveToNext()) {
                        String time = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lockUnlockTime));
                        if (!TextUtils.isEmpty(time)) {
                            if (time.equals("0")) {
                                radioGroup.check(R.id.zero_five_radio_btn);
                            } else if(time.equals("1")) {
                                radioGroup.check(R.id.three_five_radio_btn);
                            }
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even if reading the column throws.
                if (cursor != null)
                    cursor.close();
            }
            // The dialog is dismissed whether or not a row was found.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null)
                progressDialog.show();
        }
    }

    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0)
                new LoadSettingTask().execute();
        }
    }
}
