/*
 * Edits the last-door arming setting, which has three states, and keeps it in the function-setup
 * provider row keyed by the "central_address" preference. onCreate picks a Spanish or default
 * layout from the device language, then binds the views and listeners. It then posts message 0,
 * and ArmingHandler answers it by starting LoadArmingTask. The task queries that row in the
 * background and checks the matching radio button on the main thread. Each later selection is
 * written back through onCheckedChanged, and back navigation returns to the settings screen for
 * the stored central type.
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

public class Last_door_arming_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
	private Dialog dialog = null;
	private LoadingDialog progressDialog = null;
	private SegmentedGroup segmentedGroup;
	private Button quitButton,backButton;
	private LayoutInflater inflater;
	private ArmingHandler handler = new ArmingHandler();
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
	 * Lives on the main looper and reacts only to message 0. It starts a new LoadArmingTask each
	 * time because an AsyncTask cannot be executed twice.
	 */
	private class ArmingHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				new LoadArmingTask().execute();
			}
		}
	}
	/**
	 * "central_type" equal to "00" leads to the seven-thousand settings screen; anything else,
	 * including an absent value, leads to the two-thousand-eight screen. The "back" extra is
	 * passed along, and this activity is then finished through ActivityStack.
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
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressDialog = LoadingDialog.createDialog(this, this.getResources().getString(R.string.text_dialog_prgress), false, null);
		segmentedGroup = (SegmentedGroup)findViewById(R.id.last_door_arming_segmented);
		quitButton = (Button) findViewById(R.id.quitbtn);
		backButton = (Button) findViewById(R.id.back);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences preferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
		String addr = preferences.getString("central_address", "");
		ContentValues values = new ContentValues();
		// "00" = on with lock, "01" = off, "10" = on without lock
		String arming = "00";
		switch (checkedId) {
		case R.id.off_radio_btn:
			 arming = "01";
			break;
		case R.id.on_with_lock_radio_btn:
			 arming = "00";
			break;
		case R.id.on_without_lock_radio_btn:
			 arming = "10";
			break;
		default:
			break;
		}
		values.put(FunctionSetupColumns.lastDoorArming, arming);
		if(values.size() >0){
			getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress+"=?", new String[]{addr});
		}
	}
	public class LoadArmingTask extends AsyncTask{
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
							String arming = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lastDoorArming));
							if(!TextUtils.isEmpty(arming)){
								if(arming.equals("00")){
									segmentedGroup.check(R.id.on_with_lock_radio_btn);
								}else if(arming.equals("01")){
									segmentedGroup.check(R.id.off_radio_btn);
								}else if(arming.equals("10")){
									segmentedGroup.check(R.id.on_without_lock_radio_btn);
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
		// Any language code containing "es" selects the Spanish layout, while an empty or other
		// code uses the default layout. initViews looks up the same ids in either case, so both
		// layouts must define them.
		String language = this.getResources().getConfiguration().locale.getLanguage();
		if(!TextUtils.isEmpty(language)){
			if (language.contains("es")) {
				setContentView(R.layout.activity_last_door_arming_spain);
			}else {
				setContentView(R.layout.activity_last_door_arming);
			}
		}else {
			setContentView(R.layout.activity_last_door_arming);
		}
		initViews();
		bindListeners();
		// The load is posted so that it begins after onCreate finishes and the checked-change
		// listener is already bound.
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToSettings();
		}
		// Every key returns false, so the event is not marked as handled here.
		return false;
	}

}
