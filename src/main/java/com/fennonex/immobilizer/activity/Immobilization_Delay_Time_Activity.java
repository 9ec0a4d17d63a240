/*
 * Lets the user choose one of three immobilization delay settings for the central whose address is
 * stored in the "immobilizer" preferences. onCreate registers with ActivityStack, binds listeners
 * and posts message 0, whose handler starts LoadDelayTask. That task queries the function setup
 * row off the main thread and checks the segment matching the stored code "00", "01" or "02". A
 * segment change writes the code back only when central_type is non-empty. The back button or key
 * returns to a settings screen chosen by central_type.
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

import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class Immobilization_Delay_Time_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
	private SegmentedGroup delaySegmented;
	private Button backButton;
	private LoadingDialog progressDialog = null;
	/**
	 * Main-thread handler; message 0 starts one load.
	 */
	private DelayHandler handler = new DelayHandler();

	/**
	 * Left empty: this screen needs none of the permission hooks.
	 */
	@Override
	public void onReadStorageGranted() {

	}

	@Override
	public void onWriteStorageGranted() {

	}

	@Override
	public void onOtherPermissionGranted() {

	}
	@Override
	public void onCustomPermissionGranted() {
	}
	public void returnToSettings() {
		SharedPreferences settings = getSharedPreferences("immobilizer",MODE_PRIVATE) ;
		String centralType = settings.getString("central_type", "");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("operation_opton", "back");
		intent.putExtras(bundle);
		// A central_type of "00" picks Setting_Seven_thousand_Activity; anything else, empty
		// included, picks Setting_Two_thousand_eight_Activity.
		Class clazz = (!TextUtils.isEmpty(centralType) && centralType.equals("00")) ?Setting_Seven_thousand_Activity.class :Setting_Two_thousand_eight_Activity.class;
		intent.setClass(this, clazz);
		startActivity(intent);
		// Finished through ActivityStack so the stack drops its entry.
		ActivityStack.getInstance().finishActivity(Immobilization_Delay_Time_Activity.this);
	}
	public void bindListeners(){
		delaySegmented.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
	}
	public void initViews(){
		progressDialog = LoadingDialog.createDialog(Immobilization_Delay_Time_Activity.this,  this.getResources().getString(R.string.text_dialog_prgress),false, null);
		delaySegmented = (SegmentedGroup)findViewById(R.id.immobiliation_delay_segmented);
		backButton = (Button)findViewById(R.id.back);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences settings = getSharedPreferences("immobilizer",MODE_PRIVATE) ;
		String centralAddress = settings.getString("central_address", "");
		String centralType = settings.getString("central_type", "");
		ContentValues values = new ContentValues();
		// With no stored central_type, values stays empty and the size check below skips the
		// update.
		if(!TextUtils.isEmpty(centralType)){
			// Defaults to "00", so an unmatched id writes the same code as thirty_radio_btn.
			String time = "00";
			switch(checkedId){
				case R.id.thirty_radio_btn:
					time = "00";
					break;
				case R.id.sixty_radio_btn:
					time = "01";
					break;
				case R.id.hundred_eighty_radio_btn:
					time = "02";
					break;
			}
			values.put(ProviderContract.FunctionSetupColumns.immobilizationWaitTime, time);
		}
		// The update matches rows by the stored central address; listeners are bound before the
		// load, so restoring a segment can fire this and write the same code back.
		if(values.size() > 0)
			getContentResolver().update(ProviderContract.FunctionSetupColumns.contentUri, values, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?", new String[]{centralAddress});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				returnToSettings();
				break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(Immobilization_Delay_Time_Activity.this);
		setContentView(R.layout.activity_immobilization_delay_time);
		initViews();
		bindListeners();
		// Posted so the load starts after onCreate returns.
		handler.sendEmptyMessage(0);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				returnToSettings();
				break;

		}
		// super.onKeyDown is never called, so every key, back included, is handled only by this
		// switch.
		return false;
	}
	/**
	 * Fields are filled in doInBackground and read in onPostExecute, which runs after it on the
	 * main thread, so centralType is set when it is checked.
	 */
	public class LoadDelayTask extends AsyncTask{
		String centralAddress = null;
		String centralType = null;
		@Override
		protected Object doInBackground(Object... params) {
			SharedPreferences settings = getSharedPreferences("immobilizer",MODE_PRIVATE) ;
			centralAddress =  settings.getString("central_address", "");
			centralType = settings.getString("central_type", "");
			return getContentResolver().query(ProviderContract.FunctionSetupColumns.contentUri, null, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?", new String[]{centralAddress} , null);
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			Cursor cursor = null;
			try{
				cursor = (Cursor)o;
				if(cursor != null && cursor.getCount() > 0){
					// Only the first matching row is used.
					if(cursor.moveToNext()){
						String time = cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.immobilizationWaitTime));
						// Restored for any non-empty type, as a change is saved for any.
						if(!TextUtils.isEmpty(time) && !TextUtils.isEmpty(centralType)){
							// A code other than "00", "01" or "02" leaves the segments as they
							// are.
							if(time.equals("00")){
								delaySegmented.check(R.id.thirty_radio_btn);
							}else if(time.equals("01")){
								delaySegmented.check(R.id.sixty_radio_btn);
							}else if(time.equals("02")){
								delaySegmented.check(R.id.hundred_eighty_radio_btn);
							}
						}
					}
				}
			}finally{
				// The cursor is closed even if reading it throws, and the dialog is dismissed
				// afterwards.
				if(cursor != null)
					cursor.close();
			}
			if(progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the query and dismissed in onPostExecute.
			if(progressDialog != null)
				progressDialog.show();
		}
	}
	private class DelayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				new LoadDelayTask().execute();
			}
		}
	}
}
