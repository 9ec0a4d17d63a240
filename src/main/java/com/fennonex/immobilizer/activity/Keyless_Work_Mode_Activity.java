/*
 * Lets the user pick one of two keyless work modes and stores the choice in the function-setup
 * content provider row whose BLE client address matches the "central_address" preference. onCreate
 * binds the views and listeners, then posts message 0 to ModeHandler. That message starts
 * LoadModeTask, which queries the row off the main thread and checks the matching segment. Each
 * later segment change is written straight back by onCheckedChanged. The back button and the
 * hardware back key both open a settings screen chosen by the "central_type" preference and finish
 * this activity through ActivityStack.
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

public class Keyless_Work_Mode_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
	private Dialog dialog = null;
	private LoadingDialog progressDialog = null;
	private SegmentedGroup segmentedGroup;
	private LayoutInflater inflater;
	private Button backButton;
	private ModeHandler handler = new ModeHandler();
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
	 * The handler is created while the activity is constructed, so it runs on the main looper. It
	 * acts only on message 0 and builds a new task each time, because an AsyncTask instance can
	 * execute only once.
	 */
	private class ModeHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				new LoadModeTask().execute();
			}
		}
	}
	/**
	 * A central type of "00" opens the seven-thousand settings screen; any other value, including
	 * a missing preference, opens the two-thousand-eight screen. Either screen receives the
	 * "operation_opton" extra set to "back".
	 */
	public void returnToSettings(){
		SharedPreferences preferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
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
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressDialog = LoadingDialog.createDialog(this, this.getResources().getString(R.string.text_dialog_prgress), false, null);
		segmentedGroup = (SegmentedGroup)findViewById(R.id.lock_unlock_time_segmented);
		backButton = (Button) findViewById(R.id.back);
	}
	/**
	 * This fires for user taps and also when LoadModeTask calls check, so loading a stored mode
	 * writes that same value back to the provider. Any checked id other than mode_a_btn stores
	 * "0".
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences preferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
		String addr = preferences.getString("central_address", "");
		ContentValues values = new ContentValues();
		// "0" = mode B, "1" = mode A
		String mode = "0";
		switch (checkedId) {
			case R.id.mode_a_btn:
				 mode = "1";
				break;
			default:
				break;
		}
		values.put(FunctionSetupColumns.keylessWorkMode, mode);
		// Only rows whose BLE client address equals the stored central address are changed.
		getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress+"=?", new String[]{addr});
	}
	public class LoadModeTask extends AsyncTask{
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
							String mode = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.keylessWorkMode));
							if(!TextUtils.isEmpty(mode)){
								if(mode.equals("0")){
									segmentedGroup.check(R.id.mode_b_btn);
								}else if(mode.equals("1")){
									segmentedGroup.check(R.id.mode_a_btn);
								}
							}
						}
					}
				}
			} finally{
				if(cursor != null)
					cursor.close();
			}
			if(progressDialog != null)
				progressDialog.dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				returnToSettings();
				break;

			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_keyless_work_mode);
		initViews();
		bindListeners();
		// The load is posted rather than run inline, so it starts after onCreate returns, once the
		// listeners bound above are in place.
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToSettings();
		}
		// Returns false for every key, so no key event is reported as consumed.
		return false;
	}
}
