/*
 * Shows and edits the arming delay of the current central device, choosing between a three-second
 * and a thirty-second segment. The handler posts message 0 from onCreate, which shows a loading
 * dialog and runs DelayLoadTask. That task reads the central address and type from the
 * "immobilizer" preferences and queries the function-setup row off the UI thread. It then checks
 * the segment for the stored code, whose spelling depends on central type. Changing the segment
 * writes the matching code back, and back navigation returns to a settings screen picked by
 * central type.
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
import com.fennonex.progressdialog.LoadingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

public class Arming_Delay_Time_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private SegmentedGroup delayGroup = null;
	private Button backButton = null;
	private com.fennonex.progressdialog.LoadingDialog progressDialog = null;
	/**
	 * Bound to the main thread's looper when the activity is constructed, so message handling runs
	 * on the UI thread.
	 */
	private Arming_Delay_Time_Activity.DelayHandler handler = new Arming_Delay_Time_Activity.DelayHandler();
	@Override
    public void onCustomPermissionGranted() {
        
    }

    @Override
    public void onWriteStorageGranted() {
        
    }
    
    @Override
    public void onOtherPermissionGranted() {
        
    }
    @Override public void onReadStorageGranted() {

    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.fennonex.immobilizer.util.ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_arming_delay_time);
		
		initViews();
		bindListeners();
		// The load is posted instead of run inline. Listeners are bound before it, so the check
		// made by the load also triggers onCheckedChanged and writes the same code back.
		handler.sendEmptyMessage(0);
	}
	
	public void returnToSettings() {
		// Type "00" goes to the seven-thousand settings screen; every other value, including an
		// empty one, goes to the two-thousand-eight screen.
		String central_type = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_type", "");
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("operation_opton", "back");
		intent.putExtras(bundle);
		intent.setClass(Arming_Delay_Time_Activity.this, 
				(!TextUtils.isEmpty(central_type) && central_type.equals("00")?Setting_Seven_thousand_Activity.class
						: Setting_Two_thousand_eight_Activity.class)
		);
		
		startActivity(intent);
		
		// Finishing through ActivityStack undoes the registration made in onCreate.
		com.fennonex.immobilizer.util.ActivityStack.getInstance().finishActivity(this);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToSettings();
		}
		// False is returned for every key, handled or not.
		return false;  
	} 

	public void bindListeners() {
		delayGroup.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
	}
	
	public void initViews() {
		progressDialog = LoadingDialog.createDialog(this, getResources().getString(R.string.text_dialog_prgress), false, null);
		delayGroup = (SegmentedGroup) findViewById(R.id.arming_delay_time_segmented);
		backButton = (Button) findViewById(R.id.back);
	}
	
	/**
	 * The address and type are captured in doInBackground so that onPostExecute can interpret the
	 * code with the same type that was used for the query.
	 */
	public class DelayLoadTask extends AsyncTask {
		String centralAddress = null;
		String centralType = null;
		@Override
		protected Object doInBackground(Object... params) {
			SharedPreferences sp = getSharedPreferences("immobilizer", MODE_PRIVATE);			
	
			centralAddress = sp.getString("central_address", "");
			centralType = sp.getString("central_type", "");
			Cursor cursor = getContentResolver().query(FunctionSetupColumns.contentUri,null , FunctionSetupColumns.bleClientAddress +"=?", new String[]{centralAddress},null);
			
			return cursor;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Cursor cursor = null;
			try {
				cursor = (Cursor) result;
				// Only the first matching row is read.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
					String delayTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.armingDelayTime));
					// An empty delay code or an empty central type leaves no segment checked.
					if (!TextUtils.isEmpty(delayTime) && !TextUtils.isEmpty(centralType)) {
						// Type "00" uses one-character codes: "1" is thirty seconds and "0" is
						// three seconds.
						if (centralType.equals("00")) {
							if (!delayTime.equals("0")) {
								if (delayTime.equals("1")) {
									delayGroup.check(R.id.thirty_sec_radio_btn);
								}
							} else {
								delayGroup.check(R.id.three_sec_radio_btn);
							}
						} else if (centralType.equals("01")) {
							if (!delayTime.equals("00")) {
								if (delayTime.equals("01")) {
									delayGroup.check(R.id.thirty_sec_radio_btn);
								}
							} else {
								delayGroup.check(R.id.three_sec_radio_btn);
							}
						}
					}
				}
			} finally {
				if (cursor != null) cursor.close();
			}
			
			// Dismissed after the cursor is closed, whether or not a segment was checked.
			if (progressDialog != null) progressDialog.dismiss();
			
		}
		
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences sp = getSharedPreferences("immobilizer", MODE_PRIVATE);			

		String central_address = sp.getString("central_address", "");
		String centralType = sp.getString("central_type", "");
		
		// the two central types store the delay with different codes
		ContentValues values = new ContentValues();
		
		// Example: choosing thirty seconds stores "01" for type "01" but "1" for type "00". Any
		// other segment stores "00" or "0".
		if (!TextUtils.isEmpty(centralType) && centralType.equals("01")) {
			
			switch (checkedId) {
				case R.id.thirty_sec_radio_btn:
					//01
					values.put(FunctionSetupColumns.armingDelayTime,"01");
					break;
	
				default:
					//00
					values.put(FunctionSetupColumns.armingDelayTime,"00");
					break;
				
		
			}
		} else if (!TextUtils.isEmpty(centralType) && centralType.equals("00")) {
			
			switch (checkedId) {
				case R.id.thirty_sec_radio_btn:
					//1
					values.put(FunctionSetupColumns.armingDelayTime,"1");
					break;
	
				default:
					//0
					values.put(FunctionSetupColumns.armingDelayTime,"0");
					break;
				
		
			}
		}
		
		// An empty or unknown type adds no value, so no update is issued.
		if (values.size() > 0) getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress +"=?", 
				new String[]{central_address});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				returnToSettings();
				break;
		}
	}
	
	/**
	 * Handles only message 0, which shows the dialog and starts the load that later dismisses it.
	 */
	private class DelayHandler extends Handler{
		
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
            	progressDialog.show();
            	(new DelayLoadTask()).execute();
            }
        }
    }
}
