/*
 * Sets the lock time to one of three options and saves it in the function-setup provider row whose
 * BLE client address equals the "central_address" preference. onCreate binds the views and
 * listeners, then posts message 0. LockTimeHandler answers it by starting LoadLockTimeTask, which
 * queries the row in the background and checks the matching segment on the main thread. Every
 * selection change is written immediately by onCheckedChanged. The hardware back key opens the
 * settings screen for the stored central type, while the on-screen back button only finishes this
 * activity.
 */
package com.fennonex.immobilizer.activity;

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
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class Lock_Time_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
	private SegmentedGroup segmentedGroup;
	private Button backButton;
	private LoadingDialog progressDialog = null;
	private LockTimeHandler handler = new LockTimeHandler();
	@Override
	public void onOtherPermissionGranted() {

	}
	@Override
	public void onCustomPermissionGranted() {

	}

	@Override
	public void onReadStorageGranted() {

	}

	@Override
	public void onWriteStorageGranted() {

	}


	/**
	 * Bound to the main looper at construction. It handles only message 0, creating a new task
	 * each time because an AsyncTask runs only once.
	 */
	private class LockTimeHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				new LoadLockTimeTask().execute();
			}
		}
	}
	/**
	 * A stored central type of "00" opens the seven-thousand settings screen; any other value, or
	 * none, opens the two-thousand-eight screen. The activity is then removed through
	 * ActivityStack.
	 */
	public void returnToSettings(){
		SharedPreferences preferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
		String address = preferences.getString("central_address", "");
		String centralType = preferences.getString("central_type", "");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("operation_opton", "back");
		intent.putExtras(bundle);
		if (!TextUtils.isEmpty(centralType) && centralType.equals("00")) {
			intent.setClass(this, Setting_Seven_thousand_Activity.class);
		}else {
			intent.setClass(this, Setting_Two_thousand_eight_Activity.class);
		}
		startActivity(intent);
		ActivityStack.getInstance().finishActivity(this);
	}
	public void bindListeners(){
		segmentedGroup.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
	}
	public void initViews(){
		progressDialog = LoadingDialog.createDialog(this, this.getResources().getString(R.string.text_dialog_prgress), false, null);
		segmentedGroup = (SegmentedGroup)findViewById(R.id.lock_time_segmented);
		backButton = (Button) findViewById(R.id.back);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences preferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
		String addr = preferences.getString("central_address", "");
		ContentValues values = new ContentValues();
		// "00" = same as J1, "01" = fifteen, "10" = thirty
		String time = "00";
		switch (checkedId) {
		case R.id.fifteen_radio_btn:
			 time = "01";
			break;
		case R.id.thirty_radio_btn:
			 time = "10";
			break;
		case R.id.same_as_j1_radio_btn:
			time = "00";
			break;
		default:
			break;
		}
		values.put(FunctionSetupColumns.lockTime, time);
		getContentResolver().update(FunctionSetupColumns.contentUri, values,FunctionSetupColumns.bleClientAddress+"=?",new String[]{addr});
	}
public class LoadLockTimeTask extends AsyncTask{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			SharedPreferences preferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
			String addr = preferences.getString("central_address", "");
			Cursor cursor = getContentResolver().query(FunctionSetupColumns.contentUri, null, FunctionSetupColumns.bleClientAddress+"=?", new String[]{addr}, null);
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Cursor cursor = null;
			try {
				cursor = (Cursor)result;
				if(cursor != null){
					if(cursor.getCount() > 0){
						if(cursor.moveToNext()){
							String time = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lockTime));
							if(!TextUtils.isEmpty(time)){
								if(time.equals("00")){
									segmentedGroup.check(R.id.same_as_j1_radio_btn);
								}else if(time.equals("01")){
									segmentedGroup.check(R.id.fifteen_radio_btn);
								}else if(time.equals("10")){
									segmentedGroup.check(R.id.thirty_radio_btn);
								}
							}
						}
					}
				}
				
			}finally {
				if(cursor != null)
					cursor.close();
			}
			if(progressDialog != null)
				progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_lock_time);
		initViews();
		bindListeners();
		// Posting defers the load until after onCreate, when the segment listener is already
		// attached.
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToSettings();
		}
		// Returns false for every key, so the key press is not reported as consumed.
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityStack.getInstance().finishActivity(this);
			break;

		default:
			break;
		}
	}

}
