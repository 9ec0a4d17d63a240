/*
 * Lets the user choose between siren and horn for the connected central, and stores the choice in
 * the FunctionSetup content-provider row keyed by the central address saved in preferences. On
 * creation a handler message starts LoadSirenTypeTask, which queries that row off the UI thread
 * and checks the matching segment while a loading dialog is shown. Any change in the segmented
 * group writes the selection back, using a code that depends on the central type held in
 * preferences. Back leaves for one of two settings screens, also chosen by the central type.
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

import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SirenType_Activity extends BaseAppCompatActivity
            implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{

    private SegmentedGroup sirenGroup;

    private Button backButton;

    private LoadingDialog loadingDialog = null;
    /**
     * Created together with the activity; onCreate sends it message 0 to start loading.
     */
    private LoadHandler handler = new LoadHandler();


    /**
     * Central type "00" returns to Setting_Seven_thousand_Activity, and any other value, including
     * empty, returns to Setting_Two_thousand_eight_Activity. Either way the extra
     * "operation_opton" carries "back".
     */
    public void backToSettings(){

        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
        String centralType = sharedPreferences.getString("central_type","");
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putString("operation_opton","back");
        intent.putExtras(data);

          if(!TextUtils.isEmpty(centralType) && centralType.equals("00")) {
                intent.setClass(SirenType_Activity.this,Setting_Seven_thousand_Activity.class);
               }else {
                intent.setClass(SirenType_Activity.this,Setting_Two_thousand_eight_Activity.class);
           }
           startActivity(intent);
           ActivityStack.getInstance().finishActivity(SirenType_Activity.this);
    }

    public void setListeners(){
        sirenGroup.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Raw AsyncTask: doInBackground returns the Cursor as an Object and onPostExecute casts it
     * back. centralType is read in the background and used on the UI thread.
     */
    public class LoadSirenTypeTask extends AsyncTask{

        private String centralType = null;

        @Override
        protected Object doInBackground(Object... params) {
            Cursor cr =null;
            SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
            String bleClientAddress = sharedPreferences.getString("central_address", "");
            centralType = sharedPreferences.getString("central_type","");

            // Selects rows whose bleClientAddress equals the saved central address; an empty
            // address is still passed as the argument.
            cr = getContentResolver().query(FunctionSetupColumns.contentUri,
                              null,
                              FunctionSetupColumns.bleClientAddress +"=?",
                              new String[]{ bleClientAddress },
                              null);

            return cr;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Without a central type the stored code cannot be mapped to a segment, so the cursor
            // is only closed.
            if(!TextUtils.isEmpty(centralType)) {
                Cursor cr = null;
                try {
                    cr = (Cursor) o;
                    // Only the first matching row is read; an unrecognised code leaves the group
                    // as it is.
                    if (cr != null && cr.getCount() > 0 && cr.moveToNext()) {
                        String sirenType=  cr.getString(cr.getColumnIndex(FunctionSetupColumns.sirenType));
                        if (!TextUtils.isEmpty(sirenType)) {
                            if(centralType.equals("01")) {
                                  if (sirenType.equals("00")) {
                                      // check() calls onCheckedChanged when it changes the
                                      // selection, so loading writes the same code back to the
                                      // row.
                                      sirenGroup.check(R.id.siren_radio_btn);
                                  } else if(sirenType.equals("01")){
                                      sirenGroup.check(R.id.horn_radio_btn);
                                  }

                            }else if(centralType.equals("00")){

                                if (sirenType.equals("0")) {
                                    sirenGroup.check(R.id.siren_radio_btn);
                                } else if(sirenType.equals("1")){
                                    sirenGroup.check(R.id.horn_radio_btn);
                                }
                            }
                        }
                    }

                } finally {
                    // Closes the cursor whether or not reading it succeeded.
                    if (cr != null) {
                        cr.close();
                    }
                }
            } else if (o != null) {
                ((Cursor) o).close();
            }

            // The dialog is dismissed on both branches, matching the show in onPreExecute.
            if(SirenType_Activity.this.loadingDialog != null){
                SirenType_Activity.this.loadingDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(SirenType_Activity.this.loadingDialog != null){
                SirenType_Activity.this.loadingDialog.show();
            }
        }
    }


    public void initViews(){

        // Created before the load task starts, so onPreExecute finds it non-null.
        loadingDialog = LoadingDialog.createDialog(this,getResources().getString(R.string.text_dialog_prgress),false,null);

        sirenGroup =(SegmentedGroup)findViewById(R.id.siren_type_segmented);
        backButton =(Button)findViewById(R.id.back);
    }

    /**
     * Reads the selection from sirenGroup rather than checkedId, and the default case writes the
     * siren code. An empty or unrecognised central type leaves values empty, so no update is made.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String central_address = null;
        String central_type = null;
        ContentValues values = null;

        SharedPreferences sharedPreferences =getSharedPreferences("immobilizer",MODE_PRIVATE);
        central_address = sharedPreferences.getString("central_address", "");
        central_type = sharedPreferences.getString("central_type", "");

        values = new ContentValues();

        // Central type "00" stores "0"/"1", type "01" stores "00"/"01"
        if(!TextUtils.isEmpty(central_type)) {
              if(central_type.equals("00")) {
                  switch (sirenGroup.getCheckedRadioButtonId()) {
                      case R.id.siren_radio_btn:
                          values.put(FunctionSetupColumns.sirenType, "0");
                          break;

                      case R.id.horn_radio_btn:
                          values.put(FunctionSetupColumns.sirenType, "1");
                          break;

                      default:
                          values.put(FunctionSetupColumns.sirenType, "0");
                          break;
                }

              }else if(central_type.equals("01")){

                  switch (sirenGroup.getCheckedRadioButtonId()) {
                      case R.id.siren_radio_btn:
                          values.put(FunctionSetupColumns.sirenType, "00");
                          break;

                      case R.id.horn_radio_btn:
                          values.put(FunctionSetupColumns.sirenType, "01");
                          break;

                      default:
                          values.put(FunctionSetupColumns.sirenType, "00");
                          break;
                }
            }
        }

        if(values != null && values.size()> 0) {

            // Updates every row whose bleClientAddress matches the saved address; the returned row
            // count is not checked.
            getContentResolver().update(FunctionSetupColumns.contentUri,
                    values,
                    FunctionSetupColumns.bleClientAddress + "=?",
                    new String[]{central_address});

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                backToSettings();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_siren_type_time);
        initViews();
        setListeners();

        // The message is queued on the main looper, so loading starts only after onCreate has
        // returned.
        handler.sendEmptyMessage(0);

    }

    /**
     * Only message 0 is acted on, and each one starts a new LoadSirenTypeTask.
     */
    private class LoadHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 0:
                   new LoadSirenTypeTask().execute();
                   break;
                default:
                    break;
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:{
                // Same navigation as the on-screen back button; the method then returns false for
                // every key without calling super.
                backToSettings();
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * The permission callbacks from BaseAppCompatActivity are overridden here with no action.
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
}
