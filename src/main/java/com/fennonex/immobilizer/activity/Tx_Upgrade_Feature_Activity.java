/*
 * Settings screen for one two-choice option of the current device, kept in the txUpgradeFeature
 * column of the FunctionSetup provider row whose bleClientAddress equals the central_address
 * preference. onCreate binds the views and listeners, then posts message 0. TaskHandler then
 * starts LoadSettingTask, which shows the loading dialog, queries that row off the main thread and
 * checks the matching segment. Each later selection writes "0" or "1" straight back to the same
 * row. Back, by button or key, returns to one of two settings screens chosen by the stored
 * central_type.
 */
package com.fennonex.immobilizer.activity;

import android.app.Dialog;
import android.content.ContentValues;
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

import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class Tx_Upgrade_Feature_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{

    private SegmentedGroup segmentedGroup=null;
    private LayoutInflater layoutInflater= null;
    private Dialog dialog=null;
    private LoadingDialog progressDialog=null;
    private Button backButton=null;
    private TaskHandler handler=new TaskHandler();

    /**
     * The permission callbacks are empty; this screen does nothing on any grant.
     */
    @Override
    public void onCustomPermissionGranted() {

    }

    @Override
    public void onWriteStorageGranted() {

    }

    @Override
    public void onOtherPermissionGranted() {

    }

    @Override
    public void onReadStorageGranted() {

    }

    public void findViews(){
        layoutInflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        progressDialog= LoadingDialog.createDialog(this,getResources().getString(R.string.text_dialog_prgress),false,null);
        segmentedGroup=findViewById(R.id.tx_upgrade_feature_segmented);
        backButton=findViewById(R.id.back);
    }

    public void bindListeners(){
        segmentedGroup.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * A central_type of exactly "00" returns to Setting_Seven_thousand_Activity; any other value,
     * empty included, returns to Setting_Two_thousand_eight_Activity. Both get operation_opton set
     * to back, and this activity is finished.
     */
    public void returnToSettings(){
        SharedPreferences sp=getSharedPreferences("immobilizer", MODE_PRIVATE);
        String type=sp.getString("central_type","");
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        bundle.putString("operation_opton","back");
        intent.putExtras(bundle);
        if(!TextUtils.isEmpty(type) && type.equals("00")){
            intent.setClass(this,Setting_Seven_thousand_Activity.class);
        }else{
            intent.setClass(this,Setting_Two_thousand_eight_Activity.class);
        }
        startActivity(intent);
        ActivityStack.getInstance().finishActivity(this);
    }

    /**
     * Listeners are bound before the load, so a check() from LoadSettingTask that changes the
     * selection also lands here and writes the loaded value back. The value starts as "0", so any
     * id but trunkoutput_enable_radiobtn stores "0". If no row has the address, the update changes
     * nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {
        SharedPreferences sp=getSharedPreferences("immobilizer", MODE_PRIVATE);
        String address=sp.getString("central_address","");
        ContentValues contentValues=new ContentValues();
        String txUpgradeFeature="0";
        if(selectedId==R.id.panic_enable_radiobtn){
            txUpgradeFeature="0";
        }else if(selectedId==R.id.trunkoutput_enable_radiobtn){
            txUpgradeFeature="1";
        }
        contentValues.put(ProviderContract.FunctionSetupColumns.txUpgradeFeature,txUpgradeFeature);
        getContentResolver().update(ProviderContract.FunctionSetupColumns.contentUri,contentValues, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?",new String[]{address});
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.back){
            returnToSettings();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_tx_upgrade_feature);
        findViews();
        bindListeners();
        // Loading is started through the handler, so it runs after onCreate returns, when the main
        // thread takes the message.
        handler.sendEmptyMessage(0);
    }


    /**
     * Back goes to returnToSettings; false is returned for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnToSettings();
        }
        return false;
    }


    /**
     * Only message 0 does anything: it starts a new LoadSettingTask each time.
     */
    private class TaskHandler extends Handler{

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                new LoadSettingTask().execute();
            }
        }
    }

    public class LoadSettingTask extends AsyncTask {

        protected void onPreExecute() {
            super.onPreExecute();
            if(progressDialog!=null){
                progressDialog.show();
            }
        }
        /**
         * Runs off the main thread and hands the open cursor to onPostExecute, which closes it.
         */
        protected Object doInBackground(Object... objects) {
            Cursor cursor=null;
            SharedPreferences sp=getSharedPreferences("immobilizer", MODE_PRIVATE);
            String address=sp.getString("central_address","");
            cursor=getContentResolver().query(ProviderContract.FunctionSetupColumns.contentUri,null,ProviderContract.FunctionSetupColumns.bleClientAddress+"=?",new String[]{address},null);
            return cursor;
        }

        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            Cursor cursor=null;
            try{
                cursor=(Cursor) data;
                // Only the first matching row is read. An empty value, or one other than "0" or
                // "1", leaves the selection as it was.
                if(cursor!=null && cursor.getCount()>0){
                    if(cursor.moveToNext()){
                        int index=cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.txUpgradeFeature);
                        String txUpgradeFeature=cursor.getString(index);

                        if(!TextUtils.isEmpty(txUpgradeFeature)){
                            if(txUpgradeFeature.equals("0")){
                                segmentedGroup.check(R.id.panic_enable_radiobtn);
                            }else if(txUpgradeFeature.equals("1")){
                                segmentedGroup.check(R.id.trunkoutput_enable_radiobtn);
                            }
                        }
                    }
                }
            }finally {
                // Closed in finally so the cursor is released even if reading it throws.
                if(cursor!=null){
                    cursor.close();
                }
            }
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
        }
    }
}
