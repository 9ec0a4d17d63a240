/*
 * Shows and edits the anti-carjacking mode of the current central device, which is stored in the
 * function-setup table row matching the central address. On create, the handler's message 0 shows
 * a loading dialog and starts ModeLoadTask. That task reads the central address and type from the
 * "immobilizer" preferences, queries the row off the UI thread, and then checks the segment that
 * matches the stored code. Picking a segment writes the code for that type back through the
 * content resolver. The back key and the back button both open one of two settings screens, chosen
 * by central type, and finish this screen.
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

public class Anti_CarJacking_Mode_Activity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{
	private SegmentedGroup modeGroup = null;
	private Button backButton = null;
	private com.fennonex.progressdialog.LoadingDialog progressDialog = null;
	/**
	 * Created along with the activity on the main thread, so its messages run on the UI thread,
	 * where the dialog may be shown and the task started.
	 */
	private Anti_CarJacking_Mode_Activity.ModeHandler handler = new Anti_CarJacking_Mode_Activity.ModeHandler();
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
		// Registered in ActivityStack so that returnToSettings can later finish it through the
		// same stack.
		com.fennonex.immobilizer.util.ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_anti_carjacking_mode);
		initViews();
		bindListeners();
		// Posting message 0 defers the dialog and the query until onCreate has returned. Listeners
		// are already bound by then, so a segment checked by the load also fires onCheckedChanged,
		// which writes the same code back.
		handler.sendEmptyMessage(0);
	}
	
	
	public void returnToSettings() {
		// Central type "00" leads to the seven-thousand settings screen; any other value,
		// including an empty one, leads to the two-thousand-eight screen.
		String central_type = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_type", "");
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Marks the launch as a return; the extra key is spelled "operation_opton", and anything
		// reading it must use that spelling.
		bundle.putString("operation_opton", "back");
		intent.putExtras(bundle);
		intent.setClass(Anti_CarJacking_Mode_Activity.this, 
				(!TextUtils.isEmpty(central_type) && central_type.equals("00")?Setting_Seven_thousand_Activity.class
						: Setting_Two_thousand_eight_Activity.class)
		);
		startActivity(intent);
		
		// The activity is finished through ActivityStack, which also removes the entry added in
		// onCreate.
		com.fennonex.immobilizer.util.ActivityStack.getInstance().finishActivity(this);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		// Back is routed to returnToSettings, and false is returned for every key, so none is
		// reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToSettings();
		}
		return false;  
	} 
	
	public void bindListeners() {
		modeGroup.setOnCheckedChangeListener(this);
		backButton.setOnClickListener(this);
	}
	
	public void initViews() {
		progressDialog = LoadingDialog.createDialog(this, getResources().getString(R.string.text_dialog_prgress), false, null);
		modeGroup = (SegmentedGroup) findViewById(R.id.anti_carjacking_mode_segmented);
		backButton = (Button) findViewById(R.id.back);
	}
	
	
	
	/**
	 * doInBackground only reads preferences and runs the query; onPostExecute runs on the UI
	 * thread, maps the code to a segment, closes the cursor and dismisses the dialog.
	 */
	public class ModeLoadTask extends AsyncTask {
		private String centralType = null;
		@Override
		protected Object doInBackground(Object... params) {
			SharedPreferences sp = getSharedPreferences("immobilizer", MODE_PRIVATE);			
	
			String central_address = sp.getString("central_address", "");
			centralType = sp.getString("central_type", "");
			// Selects the rows whose client address equals the saved central address, which is
			// empty if none was saved.
			Cursor cursor = getContentResolver().query(FunctionSetupColumns.contentUri,null , FunctionSetupColumns.bleClientAddress +"=?", new String[]{central_address},null);
			
			return cursor;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Without a central type the stored code cannot be interpreted, so the cursor is only
			// closed.
			if (!TextUtils.isEmpty(centralType)) {
			Cursor cursor = null;
			try {
				cursor = (Cursor) result;
				// Only the first matching row is used.
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
					String antiMode = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.antiCarjackingMode));
				
					// Type "00" codes: "01" is mode A, "10" is mode B and "00" is mode C; any
					// other value leaves the selection unchanged.
					if (centralType.equals("00")) {
						if (!antiMode.equals("00")) {
							if (antiMode.equals("01")) {
								modeGroup.check(R.id.mode_a_btn);
							} else if (antiMode.equals("10")) {
								modeGroup.check(R.id.mode_b_btn);
							}
						} else {
							modeGroup.check(R.id.mode_c_radio_btn);
						}
					} else if (centralType.equals("01")) {
						if (!TextUtils.isEmpty(antiMode)) {
							if (!antiMode.equals("00")) {
								if (antiMode.equals("01")) {
									modeGroup.check(R.id.mode_b_btn);
								} else if (antiMode.equals("02")) {
									modeGroup.check(R.id.mode_a_btn);
								}
							} else {
								modeGroup.check(R.id.mode_c_radio_btn);
							}
						}
					}
				}
			} finally {
				if (cursor != null) cursor.close();
			}
			} else if (result != null) {
				((Cursor) result).close();
			}
			// Reached on both branches, so the dialog shown by the handler is always closed.
			progressDialog.dismiss();
		}
		
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences sp = getSharedPreferences("immobilizer", MODE_PRIVATE);			

		String central_address = sp.getString("central_address", "");
		String centralType = sp.getString("central_type", "");
		
		// the two central types store the mode with different codes
		ContentValues values = new ContentValues();
		// Example: with type "01", tapping mode A stores "02", while with type "00" it stores
		// "01". Any id other than A or B stores "00".
		if (!TextUtils.isEmpty(centralType) && centralType.equals("00")) {
			switch (checkedId) {
				case R.id.mode_a_btn:
					//01
					values.put(FunctionSetupColumns.antiCarjackingMode,"01");
					break;
				case R.id.mode_b_btn:
					//10
					values.put(FunctionSetupColumns.antiCarjackingMode,"10");
					break;
				default:
					//00
					values.put(FunctionSetupColumns.antiCarjackingMode,"00");
					break;
		
			}
		} else if (!TextUtils.isEmpty(centralType) && centralType.equals("01")) {
			
			switch (checkedId) {
				case R.id.mode_a_btn:
					//02
					values.put(FunctionSetupColumns.antiCarjackingMode,"02");
					break;
				case R.id.mode_b_btn:
					//01
					values.put(FunctionSetupColumns.antiCarjackingMode,"01");
					break;
				default:
					//00
					values.put(FunctionSetupColumns.antiCarjackingMode,"00");
					break;
			}
		}
		
		// For an empty or unknown central type no value is put, so nothing is written. Otherwise
		// every row with the central address gets the new code.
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
	  * Only message 0 is handled. It shows the dialog before the task starts, and onPostExecute
	  * dismisses it.
	  */
	 private class ModeHandler extends Handler{
			
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            if(msg.what == 0){
	            	progressDialog.show();
	            	(new ModeLoadTask()).execute();
	            }
	        }
	    }
}
