/*
 * Shows and edits an immobilizer's stored function settings for the device whose address is saved
 * under "central_address", and queues setting and query commands for it. Each command is written
 * to the central-command table through the content provider rather than sent directly. onCreate
 * either reloads the screen from the database or queues a query under a 5-second timeout guard. A
 * local broadcast from the receive side, or the timeout, ends the wait through CommandHandler,
 * which then reloads the views from the function-setup row. Switch toggles only update that row,
 * and the save and restore-default actions turn the row into a 0x73 command followed by a fresh
 * query.
 */
package com.fennonex.immobilizer.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.progressdialog.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class Setting_Two_thousand_eight_Activity extends BaseAppCompatActivity implements View.OnClickListener {
	private LayoutInflater layoutInflater;
    private RelativeLayout restoreDefaultLayout, armingDelayLayout,armDisarmWithChirpLayout,antiCarJackingEnableLayout,antiCarjackingModeLayout,sirenTypeLayout,immobilizationDelayTimeLayout;
    private TextView saveParameterText,armingDelayValueText,antiCarjackingModeValueText,sirenTypeValueText,immobilizationDelayTimeValueText;
    private LoadingDialog progressDialog = null;
    private Button armDisarmChirpSwitch = null;
	private Button antiCarJackingSwitch = null;
	private Button backButton = null;
	/**
	 * Timeout task rebuilt before every wait, because a TimerTask that has been scheduled or
	 * cancelled cannot be scheduled again.
	 */
	private TimerTask pollTask = null;
	/**
	 * Rebuilt alongside pollTask, because a cancelled Timer rejects new schedules.
	 */
	private Timer pollTimer = null;
	/**
	 * Set to false when a wait starts and to true by handler cases 1 or 3, so a late timer tick
	 * after a reply posts nothing.
	 */
	private boolean responseReceived = false;
	private CommandHandler handler = null;
	/**
	 * Non-empty while a warning dialog is showing; showWarningDialog uses it to drop further
	 * warnings until the 2-second auto-dismiss clears it.
	 */
	private String lastMessage = null;
	private CentralBroadcastReceiver receiver = null;
	private SimpleStyleDialog simpleDialog=null;
	/**
	 * Read on the background thread by sendStoredSettings to choose the fixed default payload;
	 * cleared when the wait ends by reply or timeout.
	 */
	private boolean restoringDefaults = false;

	/**
	 * Permission callbacks required by the base class; this screen takes no action on any of them.
	 */
	@Override
	public void onReadStorageGranted() {}

	@Override
	public void onWriteStorageGranted() {}

	@Override
	public void onOtherPermissionGranted() {}

	@Override
	public void onCustomPermissionGranted() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Registered so that onClick can later close this screen through
		// ActivityStack.finishActivity.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_sn2800_setting);
        handler=new CommandHandler();
		receiver = new CentralBroadcastReceiver();
        // findViews must run before bindListeners, which attaches listeners to the views it looks
        // up.
        findViews();
        bindListeners();
        String operationOption=null;
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            operationOption=bundle.getString("operation_opton");
            // Coming back with "back" skips the device query and shows the settings already
            // stored, by way of handler case 3.
            if(!TextUtils.isEmpty(operationOption)&&operationOption.equals("back")){
                handler.sendEmptyMessage(3);
                return;
            }
        }
        // Normal entry queues a query and starts the timeout wait through handler case 0.
        handler.sendEmptyMessage(0);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume; registerReceiver unregisters first, so repeated resumes
		// never stack duplicate registrations.
		registerReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Replies that arrive while the screen is stopped are not seen; the timeout task can still
		// fire and show the timeout warning.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	/**
	 * Runs on the SendSettingsTask worker thread and builds a 16-byte 0x73 command, either from
	 * the stored row or from fixed defaults, then upserts it through saveCommand. If no row
	 * matches the address, nothing is queued, but the following query still is.
	 */
	public void sendStoredSettings(){
		byte[] key =CommandCodec.getKey();
		SharedPreferences preferences =getSharedPreferences("immobilizer", MODE_PRIVATE);
		String centralAddress=preferences.getString("central_address", "");
		Cursor cursor=null;
		try{
			// Only the first matching row is used; each column holds a two-character hex string
			// that Integer.parseInt reads with radix 16, so a null or non-hex value throws
			// NumberFormatException.
			cursor=getContentResolver().query(ProviderContract.FunctionSetupColumns.contentUri, null, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?", new String[]{centralAddress},null);
            if(cursor!=null&&cursor.getCount()>0){
                if(cursor.moveToNext()){
                    String armDisarmChirpValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.armDisarmChirp));
                    String armingDelayTimeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.armingDelayTime));
                    String antiCarjackingModeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.antiCarjackingMode));
                    String antiCarjackingValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.antiCarjacking));
                    String sirenTypeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.sirenType));
                    String waitTimeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.immobilizationWaitTime));
                    String defaultValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.defaultSet));
					if(!restoringDefaults){
						// Checksum is 165 plus the seven setting bytes, truncated to a byte; for
						// values 01,01,01,02,00,01,00 the sum is 171, stored as byte 0xAB.
						byte checkSum =(byte)(165+Integer.parseInt(armDisarmChirpValue,16)+Integer.parseInt(armingDelayTimeValue,16)+Integer.parseInt(antiCarjackingValue,16)+Integer.parseInt(antiCarjackingModeValue,16)+Integer.parseInt(sirenTypeValue,16)+Integer.parseInt(waitTimeValue,16)+Integer.parseInt(defaultValue,16));
						// Layout: four header bytes, length 0x07, seven setting bytes in the order
						// chirp, arming delay, anti-carjacking, its mode, siren, wait time,
						// default flag, then checksum, 0x0d and two key bytes.
						byte[] command = new byte[]{0x0c,0x15,0x16,0x73,0x07,(byte)Integer.parseInt(armDisarmChirpValue,16),(byte) Integer.parseInt(armingDelayTimeValue,16),(byte)Integer.parseInt(antiCarjackingValue,16),(byte)Integer.parseInt(antiCarjackingModeValue,16),(byte)Integer.parseInt(sirenTypeValue,16),(byte)Integer.parseInt(waitTimeValue,16),(byte)Integer.parseInt(defaultValue,16),checkSum,0x0d,key[0],key[1]};
						CommandCodec.prepare(command);
						// Stored row with type 1 under command code "73"; the restore branch uses
						// the same code with type 0, so whichever ran last overwrites the other's
						// row.
						saveCommand(CommandCodec.encode(command),"73","73","15","16",1,centralAddress);
					}else{
						// Defaults sum to 2 (chirp 01 and default flag 01), giving checksum 167,
						// byte 0xA7.
						byte checkSum =(byte)(165+Integer.parseInt("00",16)+Integer.parseInt("01",16)+Integer.parseInt("00",16)+Integer.parseInt("00",16)+Integer.parseInt("00",16)+Integer.parseInt("00",16)+Integer.parseInt("00",16)+Integer.parseInt("01",16));
						byte[] command = new byte[]{0x0c,0x15,0x16,0x73,0x07,(byte)Integer.parseInt("01",16),(byte)Integer.parseInt("00",16),(byte)Integer.parseInt("00",16),(byte)Integer.parseInt("00",16),(byte)Integer.parseInt("00",16),(byte)Integer.parseInt("00",16),(byte)Integer.parseInt("01",16),checkSum,0x0d,key[0],key[1]};
						CommandCodec.prepare(command);
						saveCommand(CommandCodec.encode(command),"73","73","15","16",0,centralAddress);
					}
                }
            }
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * Listens for a command result ("central.receive") and for "connectnotble" on the local
	 * broadcast manager only.
	 */
	public  void  registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter .addAction("com.fennonex.immobilizer.central.receive");
        intentFilter .addAction("com.fennonex.immobilizer.connectnotble");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,intentFilter);
	  }
    @Override
	public void onClick(View v) {
        Intent intent = new Intent();
        Class<?> cls=null;
        SharedPreferences preferences =getSharedPreferences("immobilizer", MODE_PRIVATE);
        String centralAddress=preferences.getString("central_address", "");
        ContentValues  values  =  new ContentValues();
        // Counts as paired when any BLE client row has isauth=1, whichever address it has.
        boolean paired =isDevicePaired();
        // every control except "back" needs a paired and connected device
        if (v.getId() != R.id.back) {
            if(!paired){
                showWarningDialog(getResources().getString(R.string.text_please_paired_device));
                return;
            }
            Cursor connectCursor=null;
            try{
                connectCursor= getContentResolver().query(ProviderContract.BleClientsColumns.contentUri, null, "address=? and isconnected=?", new String[]{centralAddress, "1"}, null);
                // A null cursor falls through and lets the click proceed; only an empty result
                // blocks it.
                if (connectCursor != null && connectCursor.getCount() == 0) {
                    showWarningDialog(getResources().getString(R.string.text_device_is_not_disconnected));
                    return;
                }
            }finally {
                if (connectCursor != null) {
                    connectCursor.close();
                }
            }
        }
        switch (v.getId()) {
            case R.id.arm_disarm_with_chirp_switchbutton:
                String switchValue="00";
                // The tag holds the drawable resource id currently shown, so it doubles as the
                // switch's on/off state; findViews seeds it so the parse works before any load.
                switch (Integer.parseInt(armDisarmChirpSwitch.getTag().toString())) {
                    case R.drawable.btn_selector_turnon_nomal:
                        armDisarmChirpSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        armDisarmChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                        switchValue="01";
                        break;
                    case R.drawable.btn_selector_turnon_sel:
                        armDisarmChirpSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        armDisarmChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                        switchValue="00";
                        break;
                }
				// Toggling only updates the stored row; the device receives the change only after
				// save, which builds the command from this row.
				values.put(ProviderContract.FunctionSetupColumns.armDisarmChirp, switchValue);
				getContentResolver().update(ProviderContract.FunctionSetupColumns.contentUri, values, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?", new String[]{centralAddress});
                return;
            case R.id.anti_car_jacking_enable_switchbutton:
                String antiCarjackingValue="00";
				switch (Integer.parseInt(antiCarJackingSwitch.getTag().toString())) {
					case R.drawable.btn_selector_turnon_nomal:
						antiCarJackingSwitch.setTag(R.drawable.btn_selector_turnon_sel);
						antiCarJackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
						antiCarjackingValue="01";
						break;
					case R.drawable.btn_selector_turnon_sel:
						antiCarJackingSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
						antiCarJackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
						antiCarjackingValue="00";
						break;
				}
				values.put(ProviderContract.FunctionSetupColumns.antiCarjacking, antiCarjackingValue);
				getContentResolver().update(ProviderContract.FunctionSetupColumns.contentUri, values, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?", new String[]{centralAddress});
                return;
            case R.id.restore_default_configuratioin_layout:
                SimpleStyleDialog dialog =new SimpleStyleDialog(Setting_Two_thousand_eight_Activity.this).title(this.getResources().getString(R.string.txt_Warning)).message(getResources().getString(R.string.restore_default)).positive(this.getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                    @Override
                    public void onClick(SimpleStyleDialog dlg) {
                        dlg.dismiss();
                        // The flag is set before message 4 so that the background
                        // sendStoredSettings sees it and sends the default payload.
                        restoringDefaults = true;
                        responseReceived = false;
                        // Both the task and the timer are recreated before scheduling, since
                        // neither can be reused after a cancel.
                        resetTimeoutTask();
                        resetPollTimer();
                        // First check after 5 s; if no reply has arrived, case 1 cancels the
                        // timer, so in effect it fires once as a timeout.
                        pollTimer.schedule(pollTask, 5000, 5000);
                        handler.sendEmptyMessage(4);
                    }
                }).negative(this.getResources().getString(R.string.text_no), new SimpleStyleDialog.Callback() {
                    @Override
                    public void onClick(SimpleStyleDialog dlg) {
                        dlg.dismiss();
                    }
                });
                dialog.show();

                return;
            case R.id.save_parameter_txt:
                responseReceived = false;
                resetTimeoutTask();
                resetPollTimer();
                pollTimer.schedule(pollTask, 5000, 5000);
                // Message 4 runs SendSettingsTask: settings command, then query, with the progress
                // dialog shown.
                handler.sendEmptyMessage(4);
                return;
            // Sub-setting screens open, and this screen finishes via ActivityStack below.
            case R.id.anti_carjacking_mode_layout:
                cls=Anti_CarJacking_Mode_Activity.class;
                break;
            case R.id.siren_type_layout:
                cls=SirenType_Activity.class;
                break;
            case R.id.arming_delay_layout:
                cls=Arming_Delay_Time_Activity.class;
                break;
            case R.id.immobilization_delay_time_layout:
                cls=Immobilization_Delay_Time_Activity.class;
                break;
            case R.id.back:
                break;
            default:
                return;
        }
        // Sub-setting screens open a new activity; back only finishes this one.
        if(cls!=null){
            intent.setClass(this, cls);
            startActivity(intent);
        }
        // This screen is closed in both cases; a sub-screen returning with "back" recreates it and
        // reloads from the database.
        ActivityStack.getInstance().finishActivity(this);
	}
	
	
    /**
     * Closes the cursor in finally even though the result is returned from inside the try.
     */
    public boolean isDevicePaired(){
    	Cursor cursor=null;
    	try{
    		cursor= getContentResolver().query(ProviderContract.BleClientsColumns.contentUri, null, "isauth=?",
    				new String[]{"1"}, null);
			return cursor != null && cursor.getCount() > 0;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
    }
	/**
	 * Cancels the previous task and builds a new one that reports a timeout through message 1 when
	 * no reply has been marked.
	 */
	public void resetTimeoutTask(){
		if(pollTask!=null){
			pollTask.cancel();
		}
		pollTask=new TimerTask() {
			@Override
			public void run() {
				if(!responseReceived){
					// Runs on the Timer thread, so it only posts to handler, which handles the
					// message on the thread that created it in onCreate.
					handler.sendEmptyMessage(1);
				}
			}
		};
	}

	/**
	 * Cancelling the old timer also drops any task still scheduled on it, so at most one timeout
	 * wait is live.
	 */
	public void resetPollTimer(){
		if(pollTimer!=null){
			pollTimer.cancel();
		}
		pollTimer=new Timer();
	}

	 /**
	  * Turns broadcasts from the receive side into handler messages so that all state changes
	  * happen on the handler's thread.
	  */
	 private  class CentralBroadcastReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action =  intent.getAction();
	            if (action.equals("com.fennonex.immobilizer.central.receive")) {
	            	String operationResult=intent.getStringExtra("operation_result");
					// "Success" and empty results show nothing; any other text is shown as a
					// warning before the settings reload.
					if (!TextUtils.isEmpty(operationResult)&&!operationResult.equals("Success")) {
						showWarningDialog(operationResult);
					}
					// Any result, success or not, ends the wait and reloads the views from the
					// database.
					handler.sendEmptyMessage(3);
	            }
				if (action.equals("com.fennonex.immobilizer.connectnotble")) {
					handler.sendEmptyMessage(5);
				}
	        }
	    }


	/**
	 * The progress dialog is created here once and reused by both send tasks; it is dismissed by
	 * handler cases 1 and 3.
	 */
	public void bindListeners() {
        progressDialog=LoadingDialog.createDialog(this,this.getResources().getString(R.string.text_dialog_prgress), false, null);
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		antiCarjackingModeLayout.setOnClickListener(this);
        sirenTypeLayout.setOnClickListener(this);
        armingDelayLayout.setOnClickListener(this);
        restoreDefaultLayout.setOnClickListener(this);
        armDisarmChirpSwitch.setOnClickListener(this);
        antiCarJackingSwitch.setOnClickListener(this);
        immobilizationDelayTimeLayout.setOnClickListener(this);
        saveParameterText.setOnClickListener(this);
        backButton.setOnClickListener(this);
	}


    /**
     * Queues the settings command and then the query on a worker thread; its progress dialog stays
     * up until a reply or the timeout.
     */
    private  class SendSettingsTask extends AsyncTask<Object,Object,Object>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... params) {
        	// The order puts the 0x73 row into the table before the 0x74 query row.
        	sendStoredSettings();
            sendQueryCommand();
            return null;
        }


    }

	 /**
	  * Queues only the 0x74 query; used by handler case 0 on entry.
	  */
	 private  class SendQueryTask extends AsyncTask<Object,Object,Object>{
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 progressDialog.show();
		 }

		 @Override
		 protected Object doInBackground(Object... params) {
			 sendQueryCommand();
			 return null;
		 }
	 }
    /**
     * Queries the function-setup row for the saved address off the main thread and applies it to
     * the views in onPostExecute, which closes the cursor.
     */
    private class LoadSettingsTask extends AsyncTask<Object,Object,Object>{
        @Override
        protected Object doInBackground(Object... params) {
            SharedPreferences preferences =getSharedPreferences("immobilizer", MODE_PRIVATE);
            String centralAddress=preferences.getString("central_address", "");
            Cursor  cursor=getContentResolver().query(ProviderContract.FunctionSetupColumns.contentUri, null, ProviderContract.FunctionSetupColumns.bleClientAddress+"=?", new String[]{centralAddress},null);
            return cursor;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
			Cursor cursor=null;
			try{
				// The cursor is handed over from doInBackground as an Object and closed here in
				// finally.
				cursor=(Cursor)o;
				if(cursor!=null&&cursor.getCount()>0){
					if(cursor.moveToNext()){
						String armDisarmChirpValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.armDisarmChirp));
						String armingDelayTimeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.armingDelayTime));
						String antiCarjackingValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.antiCarjacking));
						String antiCarjackingModeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.antiCarjackingMode));
						String sirenTypeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.sirenType));
						String waitTimeValue=cursor.getString(cursor.getColumnIndex(ProviderContract.FunctionSetupColumns.immobilizationWaitTime));
						// Each field changes its view only for the codes listed; an empty or
						// unrecognized value leaves the view as it was.
						if(!TextUtils.isEmpty(armDisarmChirpValue)){
							if(armDisarmChirpValue.equals("01")){
								armDisarmChirpSwitch.setTag(R.drawable.btn_selector_turnon_sel);
								armDisarmChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
							}else if(armDisarmChirpValue.equals("00")){
								armDisarmChirpSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
								armDisarmChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
							}
						}
						if(!TextUtils.isEmpty(armingDelayTimeValue)){
							// Arming delay codes: 00 shows "3 Sec", 01 shows "30 Sec".
							if(armingDelayTimeValue.equals("00")){
								armingDelayValueText.setText("3 Sec");
							}else if(armingDelayTimeValue.equals("01")){
								armingDelayValueText.setText("30 Sec");
							}
						}
						if(!TextUtils.isEmpty(antiCarjackingValue)){
							if(antiCarjackingValue.equals("01")){
								antiCarJackingSwitch.setTag(R.drawable.btn_selector_turnon_sel);
								antiCarJackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
							}else if(antiCarjackingValue.equals("00")){
								antiCarJackingSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
								antiCarJackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
							}
						}
						if(!TextUtils.isEmpty(antiCarjackingModeValue)){
							// Mode codes map in reverse letter order: 00 shows mode C, 01 mode B,
							// 02 mode A.
							if(antiCarjackingModeValue.equals("00")){
								antiCarjackingModeValueText.setText(getResources().getString(R.string.text_mode_c));
							}else if(antiCarjackingModeValue.equals("01")){
								antiCarjackingModeValueText.setText(getResources().getString(R.string.text_mode_b));
							}else if(antiCarjackingModeValue.equals("02")){
								antiCarjackingModeValueText.setText(getResources().getString(R.string.text_mode_a));
							}
						}
						if(!TextUtils.isEmpty(sirenTypeValue)){
							if(sirenTypeValue.equals("00")){
								sirenTypeValueText.setText(getResources().getString(R.string.text_siren));
							}else if(sirenTypeValue.equals("01")){
								sirenTypeValueText.setText(getResources().getString(R.string.text_horn));
							}
						}
						// Wait time codes: 00 is 30 s, 01 is 60 s, 02 is 180 s.
						if(!TextUtils.isEmpty(waitTimeValue)){
							if(waitTimeValue.equals("00")){
								immobilizationDelayTimeValueText.setText("30 Sec");
							}else if(waitTimeValue.equals("01")){
								immobilizationDelayTimeValueText.setText("60 Sec");
							}else if(waitTimeValue.equals("02")){
								immobilizationDelayTimeValueText.setText("180 Sec");
							}
						}
					}
				}
			}finally{
				if(cursor!=null){
					cursor.close();
				}
			}

        }
    }
	/**
	 * Serializes the screen's state changes: 0 starts a query with a timeout, 1 handles the
	 * timeout, 3 handles a reply, 4 starts a settings send; other codes fall through with no
	 * effect.
	 */
	private class CommandHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				// The flag and timers are reset before the task starts, so a quick reply cannot be
				// overwritten by a later reset.
				case 0:
					responseReceived=false;
					resetTimeoutTask();
					resetPollTimer();
					pollTimer.schedule(pollTask, 5000, 5000);
					SendQueryTask sendQueryTask=new SendQueryTask();
					sendQueryTask.execute();
					break;
				// Timeout path: the wait is closed like a reply, but the settings are not reloaded
				// and a timeout warning is shown.
				case 1:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					if(pollTask!=null){
						pollTask.cancel();
					}
					if(pollTimer!=null){
						pollTimer.cancel();
					}
					// Marked as answered so that any timer tick still running posts nothing more.
					responseReceived = true;
					restoringDefaults = false;
					showWarningDialog(getResources().getString(R.string.msg_send_timeout));
					break;
				// Reply path: the wait ends and the stored row is reloaded, which also reverts the
				// switches if the row was not changed.
				case 3:
					responseReceived = true;
					restoringDefaults = false;
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					if(pollTask!=null){
						pollTask.cancel();
					}
					if(pollTimer!=null){
						pollTimer.cancel();
					}
					LoadSettingsTask loadTask=new LoadSettingsTask();
					loadTask.execute();
					break;
				// Callers schedule the timeout themselves before sending 4; this case only starts
				// the send.
				case 4:
					SendSettingsTask sendTask=new SendSettingsTask();
					sendTask.execute();
					break;
			}
		}
	}
	/**
	 * Upserts a fixed 16-byte 0x74 query for the saved address with type 0.
	 */
	public void sendQueryCommand(){
		SharedPreferences preferences =getSharedPreferences("immobilizer", MODE_PRIVATE);
		String centralAddress=preferences.getString("central_address", "");
		byte[] key =CommandCodec.getKey();
		// The last two bytes are key[7] and key[8], where the settings command uses key[0] and
		// key[1].
		byte[] command=new byte[]{0x0c,0x15,0x16,0x74,0x00,(byte)0x9f,0x0d,0x00,0x00,0x00,0x00,0x00,0x00,0x00,key[7],key[8]};
		// Only encode is applied here; the settings command also goes through CommandCodec.prepare
		// first.
		byte[] encoded =CommandCodec.encode(command);
		saveCommand(encoded,"74","74","15","16",0,centralAddress);
	}
	/**
	 * Shows one warning at a time: a call made while an earlier message is still showing is
	 * dropped, for example a timeout arriving within 2 s of a failure warning.
	 */
	public void showWarningDialog(String msg){
		if(!TextUtils.isEmpty(this.lastMessage)){
			return;
		}
		this.lastMessage=msg;
		simpleDialog=new SimpleStyleDialog(Setting_Two_thousand_eight_Activity.this).title(getResources().getString(R.string.txt_Warning)).message(this.lastMessage).positive(this.getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
			@Override
			public void onClick(SimpleStyleDialog dlg) {
				dlg.dismiss();
			}
		});
		// A window type is set so the dialog can be drawn as a system-level window, with the type
		// chosen by API level.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
			simpleDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}else {
			simpleDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		simpleDialog.show();
		// Auto-dismisses after 2000 ms and clears lastMessage, which allows the next warning.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lastMessage=null;
				simpleDialog.dismiss();
			}
		},2000);
	}
    /**
     * Resets both flags and binds all views; armingDelayLayout is looked up twice with the same
     * id.
     */
    public void findViews() {
		responseReceived = false;
		restoringDefaults =false;
		restoreDefaultLayout=(RelativeLayout)findViewById(R.id.restore_default_configuratioin_layout);
        armingDelayLayout=(RelativeLayout)findViewById(R.id.arming_delay_layout);
        armDisarmWithChirpLayout=(RelativeLayout)findViewById(R.id.arm_disarm_with_chirp_layout);
        antiCarJackingEnableLayout=(RelativeLayout)findViewById(R.id.anti_car_jacking_enable_layout);
        antiCarjackingModeLayout=(RelativeLayout)findViewById(R.id.anti_carjacking_mode_layout);
        sirenTypeLayout=(RelativeLayout)findViewById(R.id.siren_type_layout);
        armingDelayLayout=(RelativeLayout)findViewById(R.id.arming_delay_layout);
        immobilizationDelayTimeLayout=(RelativeLayout)findViewById(R.id.immobilization_delay_time_layout);
        armDisarmChirpSwitch  = (Button) findViewById(R.id.arm_disarm_with_chirp_switchbutton);
        antiCarJackingSwitch  = (Button) findViewById(R.id.anti_car_jacking_enable_switchbutton);
        saveParameterText=(TextView)findViewById(R.id.save_parameter_txt);
        armingDelayValueText=(TextView)findViewById(R.id.arming_delay_value_txt);
        antiCarjackingModeValueText=(TextView)findViewById(R.id.anti_carjacking_mode_value_txt);
        sirenTypeValueText=(TextView)findViewById(R.id.siren_type_value_txt);
        immobilizationDelayTimeValueText=(TextView)findViewById(R.id.immobilization_delay_time_value_txt);
		backButton=(Button)findViewById(R.id.back);
		// Both switches start in the off drawable and tag, so onClick can parse the tag before
		// LoadSettingsTask runs.
		armDisarmChirpSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
		armDisarmChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
		antiCarJackingSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
		antiCarJackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
     }
	/**
	 * Keeps at most one row per command code and device address by inserting when none exists and
	 * otherwise updating the existing row.
	 */
	public void saveCommand(byte[] command,String sendCmdString,String recievecmdString,String source,String target,int type,String bleClientAddress){
		ContentValues values=new ContentValues();
		values.put(ProviderContract.CentralCommandColumns.sendCommand,sendCmdString);
		values.put(ProviderContract.CentralCommandColumns.receiveCommand,recievecmdString);
		// The send status is written as 0 on both insert and update.
		values.put(ProviderContract.CentralCommandColumns.isSendStatus, 0);
		values.put(ProviderContract.CentralCommandColumns.type, type);
		values.put(ProviderContract.CentralCommandColumns.targetAddress, target);
		values.put(ProviderContract.CentralCommandColumns.sourceAddress, source);
		// A null command keeps any stored message bytes on update, because the column is then left
		// out of the values.
		if(command!=null){
			values.put(ProviderContract.CentralCommandColumns.commandMessage, command);
		}
		Cursor cursor=null;
		try{
			cursor=getContentResolver().query(ProviderContract.CentralCommandColumns.contentUri, null,ProviderContract.CentralCommandColumns.sendCommand+"=? and " +ProviderContract.CentralCommandColumns.bleClientAddress+"=?",new String[]{sendCmdString,bleClientAddress}, null);
			// A null cursor goes to the update branch; the address column is set only on insert,
			// since the update's where clause already matches it.
			if(cursor != null && cursor.getCount()==0){
				values.put(ProviderContract.CentralCommandColumns.bleClientAddress, bleClientAddress);
				getContentResolver().insert(ProviderContract.CentralCommandColumns.contentUri,values);
			}else{
				getContentResolver().update(ProviderContract.CentralCommandColumns.contentUri, values,ProviderContract.CentralCommandColumns.sendCommand+"=? and " +ProviderContract.CentralCommandColumns.bleClientAddress+"=?",new String[]{sendCmdString,bleClientAddress});
			}
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}
}
