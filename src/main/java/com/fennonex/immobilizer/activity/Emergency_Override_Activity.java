/*
 * Lets the user choose one of two emergency override modes for the central whose address is stored
 * in the "immobilizer" preferences. onCreate registers with ActivityStack, binds listeners and
 * posts message 0, whose handler starts LoadModeTask. That task queries the function setup row off
 * the main thread and checks the matching segment. Each segment change writes "0" or "1" to that
 * row through the content resolver. The back button or key opens one of two settings screens
 * chosen by central_type and finishes this one.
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

public class Emergency_Override_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener{
	private SegmentedGroup segmentedGroup;
	private Button backButton;
	private LayoutInflater layoutInflater;
	private Dialog dialog = null;
	private LoadingDialog progressDialog = null;
	/**
	 * Handler bound to the main thread; message 0 starts one load.
	 */
	private UpdateHandler handler = new UpdateHandler();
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
	/**
	 * A central_type of "00" returns to Setting_Seven_thousand_Activity; any other value, empty
	 * included, returns to Setting_Two_thousand_eight_Activity, with "operation_opton" set to
	 * "back".
	 */
	public void returnToSettings() {
		SharedPreferences settings = getSharedPreferences("immobilizer",MODE_PRIVATE) ;
		String centralAddress = settings.getString("central_address", "");
		String centralType = settings.getString("central_type", "");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("operation_opton", "back");
		intent.putExtras(bundle);
		Class clazz = (!TextUtils.isEmpty(centralType) && centralType.equals("00")) ? Setting_Seven_thousand_Activity.class :Setting_Two_thousand_eight_Activity.class;

		intent.setClass(this, clazz );
		startActivity(intent);
		// Finished through ActivityStack so the stack drops its entry.
		ActivityStack.getInstance().finishActivity(Emergency_Override_Activity.this);
	}
	public void bindListeners(){
		segmentedGroup.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
	}
	public void initViews(){
		layoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		progressDialog = LoadingDialog.createDialog(Emergency_Override_Activity.this,  this.getResources().getString(R.string.text_dialog_prgress),false, null);
		segmentedGroup = (SegmentedGroup)findViewById(R.id.emergency_override_segmented);
		backButton = (Button)findViewById(R.id.back);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences settings = getSharedPreferences("immobilizer",MODE_PRIVATE) ;
		String centralAddress = settings.getString("central_address", "");
		final ContentValues values = new ContentValues();
		// Defaults to "0", so an unmatched id writes the simple mode.
		String overrideState = "0";
		switch(checkedId){
			case R.id.simple_way_radio_btn:
				overrideState = "0";
				break;
			case R.id.tow_pin_code_way_radio_btn:
				overrideState = "1";
				break;
		}
		values.put(ProviderContract.FunctionSetupColumns.emergencyOverride, overrideState);
		// Only rows whose client address equals the stored central address change; if none match,
		// nothing is written. Because listeners are bound before the load, restoring a segment in
		// LoadModeTask can fire this and write the same value back.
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
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_emergency_override_time);
		initViews();
		bindListeners();
		// The load is posted rather than run inline, so it starts after onCreate returns.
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
	 * Raw AsyncTask: doInBackground returns a Cursor (or null), and onPostExecute reads it on the
	 * main thread.
	 */
	public class LoadModeTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			SharedPreferences settings = getSharedPreferences("immobilizer",MODE_PRIVATE) ;
			String centralAddress =  settings.getString("central_address", "");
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
						String state = cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.emergencyOverride));
						if(!TextUtils.isEmpty(state)){
							// A value other than "1" or "0" leaves the segments as they are.
							if(state.equals("1")){
								segmentedGroup.check(R.id.tow_pin_code_way_radio_btn);
							}else if(state.equals("0")){
								segmentedGroup.check(R.id.simple_way_radio_btn);
							}
						}
					}
				}
			}finally{
				// The cursor is closed even if reading it throws; the dialog is dismissed only
				// after that.
				if(cursor != null )
					cursor.close();
			}
			if(progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the query starts and dismissed in onPostExecute.
			if(progressDialog != null)
				progressDialog.show();
		}
	}
	private class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				new LoadModeTask().execute();
			}
		}
	}
}
