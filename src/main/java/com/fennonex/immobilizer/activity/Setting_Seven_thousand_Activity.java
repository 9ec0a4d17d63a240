/*
 * Shows and edits one immobilizer unit's feature settings, stores them locally, and queues encoded
 * command frames for them. Settings live in a FunctionSetup row keyed by the BLE client address
 * saved in the "immobilizer" preferences. Tapping a row opens a sub-screen, and tapping a switch
 * rewrites one column of that row. Save packs the row into a "73" command and queues it, followed
 * by a "74" read command; both are stored in the CentralCommand table for other code to send. Each
 * send starts a 5-second poll timer that raises a timeout unless a "central.receive" broadcast
 * reports a reply. A reply cancels the timer and reloads the row into the UI. All steps go through
 * MessageHandler message codes: 0 sends the read, 1 is the timeout, 3 handles a reply, and 4
 * saves.
 */
package com.fennonex.immobilizer.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.progressdialog.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class Setting_Seven_thousand_Activity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Set to false before each send and to true once a reply (message 3) or a timeout (message 1)
     * is handled. The poll task reads it on the Timer thread to decide whether to post message 1.
     */
    private boolean responseReceived;
    /**
     * Created in the constructor, so it binds to the looper of the thread that builds the
     * activity. All UI work in the message cases relies on that thread.
     */
    private MessageHandler handler;
    private RelativeLayout lockUnlockTimeLayout; // Lock Unlock Time
    private RelativeLayout unlockPulseTimeLayout; // Unlock Pulse
    private RelativeLayout armDisarmWithChirpLayout; // Arm Disarm with Chirp
    private RelativeLayout armingDelayLayout; // Arming Delay Time
    private RelativeLayout lastDoorArmingLayout; // Last Door Arming
    private RelativeLayout autoReArmLayout; // Auto(Re)Arm
    private RelativeLayout smartImmobilizerLayout; // Smart Immobilizer
    private RelativeLayout automaticDoorLayout; // Automatic Door Locks
    private RelativeLayout antiCarjackingModeLayout; // Anti Carjacking Mode
    private RelativeLayout sirenTypeLayout; // Siren Type
    private RelativeLayout emergencyOverrideLayout; // Emergency Override
    private RelativeLayout keylessWorkLayout; // Keyless
    private RelativeLayout txUpgradeFeatureLayout;
    private RelativeLayout lockTimeLayout;
    private RelativeLayout restoreDefaultConfigurationLayout; // Reset default
    private TextView lockTimeValueTxt;
    private TextView unlockPulseValueTxt;
    private TextView armingDelayValueTxt;
    private TextView lastDoorArmingValueTxt;
    private TextView autoReArmValueTxt;
    private TextView antiCarjackingModeValueTxt;
    private TextView sirenTypeValueTxt;
    private TextView emergencyOverrideValueTxt;
    private TextView keylessWorkValueTxt;
    private TextView txUpgradeFeatureValueTxt;
    private TextView lockUnlockTimeValueTxt;
    private TextView saveParameterTxt; // save parameters button
    private Button armDisarmWithChirpSwitch;
    private Button smartImmobilizerSwitch;
    private Button automaticDoorSwitch;
    private Button antiCarjackingSwitch;
    private Button backButton;
    private SimpleStyleDialog warningDialog = null;
    private LoadingDialog progressDialog = null;
    /**
     * Replaced by restartPollTask before each schedule, because a cancelled or already scheduled
     * TimerTask cannot be scheduled again.
     */
    private TimerTask pollTask = null;
    /**
     * Replaced by restartTimer for the same reason: a cancelled Timer rejects new tasks.
     */
    private Timer pollTimer = null;
    /**
     * Non-null while a warning dialog is up; showWarning drops new warnings until the 2-second
     * auto-dismiss clears it.
     */
    private String pendingWarning = null;
    /**
     * When true, sendSettingsFromDb sends an all-zero settings frame instead of the stored values.
     * Messages 1 and 3 reset it after the exchange ends.
     */
    private boolean restoringDefaults = false;
    /**
     * Registered in onResume and unregistered in onStop. It turns central broadcasts into handler
     * messages.
     */
    private CentralReceiver centralReceiver;

    /**
     * Builds the handler and receiver when the object is created, so both exist before onCreate
     * posts its first message.
     */
    public Setting_Seven_thousand_Activity() {
        handler = new MessageHandler();
        centralReceiver = new CentralReceiver();
    }

    /**
     * Cancels any previous timer and makes a fresh one. Callers must schedule a newly built
     * pollTask on it right after this, as the save and restore paths do.
     */
    public void restartTimer() {
        if (null != pollTimer) {
            pollTimer.cancel();
        }
        pollTimer = new Timer();
    }

    /**
     * Routes every row, switch and the back and save controls to onClick, which dispatches on the
     * view id. It must run after initViews has filled these fields, or the calls hit null.
     */
    public void bindClickListeners() {
        saveParameterTxt.setOnClickListener(this);
        backButton.setOnClickListener(this);
        lockUnlockTimeLayout.setOnClickListener(this);
        lockTimeLayout.setOnClickListener(this);
        unlockPulseTimeLayout.setOnClickListener(this);
        armDisarmWithChirpLayout.setOnClickListener(this);
        armingDelayLayout.setOnClickListener(this);
        lastDoorArmingLayout.setOnClickListener(this);
        autoReArmLayout.setOnClickListener(this);
        smartImmobilizerLayout.setOnClickListener(this);
        automaticDoorLayout.setOnClickListener(this);
        antiCarjackingModeLayout.setOnClickListener(this);
        sirenTypeLayout.setOnClickListener(this);
        emergencyOverrideLayout.setOnClickListener(this);
        keylessWorkLayout.setOnClickListener(this);
        txUpgradeFeatureLayout.setOnClickListener(this);
        restoreDefaultConfigurationLayout.setOnClickListener(this);
        armDisarmWithChirpSwitch.setOnClickListener(this);
        automaticDoorSwitch.setOnClickListener(this);
        armDisarmWithChirpSwitch.setOnClickListener(this);
        smartImmobilizerSwitch.setOnClickListener(this);
        automaticDoorSwitch.setOnClickListener(this);
        antiCarjackingSwitch.setOnClickListener(this);
    }

    /**
     * Shows a warning with a single yes button, at most one at a time. A second call made while
     * one is pending is ignored rather than queued.
     */
    public void showWarning(String msg) {
        // Tapping yes dismisses the dialog but does not clear pendingWarning. Other warnings stay
        // blocked until the 2-second runnable runs.
        if (!TextUtils.isEmpty(pendingWarning)) {
            return;
        }

        pendingWarning = msg;
        warningDialog = new SimpleStyleDialog(this)
                .title(getResources().getString(R.string.txt_Warning))
                .message(pendingWarning)
                .positive(getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                    @Override
                    public void onClick(SimpleStyleDialog dialog) {
                        dialog.dismiss();
                    }
                });

        // Picks the overlay window type by API level: TYPE_APPLICATION_OVERLAY on Android O and
        // later, TYPE_SYSTEM_ALERT before that.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            warningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }else {
            warningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        warningDialog.show();
        // Clears pendingWarning and dismisses the dialog 2000 ms later, whether or not the user
        // already closed it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingWarning = null;
                warningDialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Looks up every view from activity_am7000_setting, so it must run after setContentView. The
     * progress dialog built here is the one shown by the send tasks and dismissed by messages 1
     * and 3.
     */
    public void initViews() {
        progressDialog = LoadingDialog.createDialog(this, getResources().getString(R.string.text_dialog_prgress), true, null);
        lockUnlockTimeLayout = (RelativeLayout) findViewById(R.id.lock_unlock_time_layout);//Lock/Unlock Time
        unlockPulseTimeLayout = (RelativeLayout) findViewById(R.id.unlock_pulse_time_layout);//Unlock Pulse Time
        armDisarmWithChirpLayout = (RelativeLayout) findViewById(R.id.arm_disarm_with_chirp_layout);// Arm/Disarm with Chirp
        armingDelayLayout = (RelativeLayout) findViewById(R.id.arming_delay_layout);//Arming Delay
        lastDoorArmingLayout = (RelativeLayout) findViewById(R.id.last_door_arming_layout);//last door arm
        autoReArmLayout = (RelativeLayout) findViewById(R.id.auto_re_arm_layout);
        smartImmobilizerLayout = (RelativeLayout) findViewById(R.id.smart_immobilizer_layout);
        automaticDoorLayout = (RelativeLayout) findViewById(R.id.automatic_door_layout);
        antiCarjackingModeLayout = (RelativeLayout) findViewById(R.id.anti_carjacking_mode_layout);
        sirenTypeLayout = (RelativeLayout) findViewById(R.id.siren_type_layout);
        emergencyOverrideLayout = (RelativeLayout) findViewById(R.id.emergency_override_layout);//Emergency Override
        keylessWorkLayout = (RelativeLayout) findViewById(R.id.keyless_work_layout);
        txUpgradeFeatureLayout = (RelativeLayout) findViewById(R.id.tx_upgrade_feature_layout);
        lockTimeLayout = (RelativeLayout) findViewById(R.id.lock_time_layout);
        restoreDefaultConfigurationLayout = (RelativeLayout) findViewById(R.id.restore_default_configuratioin_layout);//Restore Default Configuration
        lockTimeValueTxt = (TextView) findViewById(R.id.lock_time_value_txt);
        lockUnlockTimeValueTxt = (TextView) findViewById(R.id.lock_unlock_time_value_txt);//Lock/Unlock Time value
        unlockPulseValueTxt = (TextView) findViewById(R.id.unlock_pulse_value_txt);//Unlock Pulse value
        armingDelayValueTxt = (TextView) findViewById(R.id.arming_delay_value_txt);// Arming Delay value
        lastDoorArmingValueTxt = (TextView) findViewById(R.id.last_door_arming_value_txt);// Last Door Arming value
        autoReArmValueTxt = (TextView) findViewById(R.id.auto_re_arm_value_txt);// Auto (Re) Arm value
        antiCarjackingModeValueTxt = (TextView) findViewById(R.id.anti_carjacking_mode_value_txt);// Anti Carjacking Mode value
        sirenTypeValueTxt = (TextView) findViewById(R.id.siren_type_value_txt);// Siren Type value
        emergencyOverrideValueTxt = (TextView) findViewById(R.id.emergency_override_value_txt);
        keylessWorkValueTxt = (TextView) findViewById(R.id.keyless_work_value_txt);
        txUpgradeFeatureValueTxt = (TextView) findViewById(R.id.tx_upgrade_feature_value_txt);
        saveParameterTxt = (TextView) findViewById(R.id.save_parameter_txt);
        backButton = (Button) findViewById(R.id.back);
        armDisarmWithChirpSwitch = (Button) findViewById(R.id.arm_disarm_with_chirp_switchbutton);
        smartImmobilizerSwitch = (Button) findViewById(R.id.smart_immobilizer_switchbutton);
        automaticDoorSwitch = (Button) findViewById(R.id.automatic_door_switchbutton);
        antiCarjackingSwitch = (Button) findViewById(R.id.anti_carjacking__switchbutton);

        // Each switch keeps its current drawable id in its tag, because onClick reads the state
        // back from the tag rather than from the background. All four start in the "nomal" state
        // until LoadSettingsTask applies stored values.
        armDisarmWithChirpSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
        armDisarmWithChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
        smartImmobilizerSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
        smartImmobilizerSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
        automaticDoorSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
        automaticDoorSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
        antiCarjackingSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
        antiCarjackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
    }

    /**
     * Encodes a fixed read frame and upserts it as command "74" for the saved client address. Runs
     * on an AsyncTask thread, because saveCommand queries and writes through the ContentResolver.
     */
    public void sendInitCommand() {
        String clientAddress = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_address", "");
        byte[] pwd = CommandCodec.getKey();
        // The same 16-byte frame layout, ending with password bytes 7 and 8, so getKey must
        // return at least 9 bytes here. 't' is 0x74, matching the "74" key passed to saveCommand.
        byte[] cmd = {12, 0x15, 0x16, 't', 0, (byte) '\u009f', 13, 0, 0, 0, 0, 0, 0, 0, pwd[7], pwd[8]};
        byte[] cypherCmd = CommandCodec.encode(cmd);
        // The arguments are, in order: stored command key "74", expected reply "74", source "15",
        // target "16", and type 0.
        saveCommand(cypherCmd, "74", "74", "15", "16", 0, clientAddress);
    }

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

    /**
     * Upserts one row of the CentralCommand table keyed by command plus client address, so
     * repeated sends of the same command replace the row instead of adding more. Every write
     * resets isSendStatus to 0.
     */
    public void saveCommand(byte[] cypherCommand, String command, String responseCommand, String sourceAddress, String targetAddress, int commandType, String clientAddress) {
        ContentValues values = new ContentValues();
        values.put(CentralCommandColumns.sendCommand, command);
        values.put(CentralCommandColumns.receiveCommand, responseCommand);
        values.put(CentralCommandColumns.isSendStatus, 0);
        values.put(CentralCommandColumns.type, commandType);
        values.put(CentralCommandColumns.targetAddress, targetAddress);
        values.put(CentralCommandColumns.sourceAddress, sourceAddress);
        // A null cypherCommand leaves commandMessage out of the values, so an update keeps the
        // frame already stored.
        if (null != cypherCommand) {
            values.put(CentralCommandColumns.commandMessage, cypherCommand);
        }
        Cursor cursor = null;
        try {

            // The lookup matches both the command key and the client address. The same selection
            // is reused for the update, so only that one pair is rewritten.
            String selection = CentralCommandColumns.sendCommand + "=? and " + CentralCommandColumns.bleClientAddress + "=?";
            String[] selectionArgs = {command, clientAddress};
            cursor = getContentResolver().query(CentralCommandColumns.contentUri, null, selection, selectionArgs, null);
            // Inserts only when the query returns a cursor with zero rows. The address column is
            // added just for the insert, since the update selection already fixes it. A null
            // cursor falls through to the update branch.
            if (null != cursor && cursor.getCount() == 0) {
                values.put(CentralCommandColumns.bleClientAddress, clientAddress);
                getContentResolver().insert(CentralCommandColumns.contentUri, values);
            } else {
                getContentResolver().update(CentralCommandColumns.contentUri, values, selection, selectionArgs);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the FunctionSetup row for the saved address and packs it into three setting bytes plus
     * a checksum, then queues the result as command "73". If no row exists, nothing is queued.
     */
    public void sendSettingsFromDb() {
        byte[] pwd = CommandCodec.getKey();
        String clientAddress = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_address", "");
        byte[] cmd;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(FunctionSetupColumns.contentUri, null, FunctionSetupColumns.bleClientAddress + "=?", new String[]{clientAddress}, null);
            // Only the first matching row is used. Any further rows for the same address are
            // ignored.
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToNext()) {
                String lockUnlockTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lockUnlockTime));
                String lockTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lockTime));
                String unlockPulse = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.unlockPulse));
                String armDisarmChirp = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.armDisarmChirp));
                String armingDelayTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.armingDelayTime));
                String lastDoorArming = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lastDoorArming));
                String autoReArm = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.autoReArm));
                String smartImmobilizer = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.smartImmobilizer));
                String automaticDoorLock = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.automaticDoorLock));
                String antiCarjacking = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.antiCarjacking));
                String antiCarjackingMode = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.antiCarjackingMode));
                String sirenType = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.sirenType));
                String emergencyOverride = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.emergencyOverride));
                String txUpgradeFeature = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.txUpgradeFeature));
                String keylessWorkMode = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.keylessWorkMode));
                String immobilizationWaitTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.immobilizationWaitTime));
                String functionSelection = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.functionSelection));

                // Each column holds a string of binary digits, so the buffers build bit strings by
                // plain concatenation. The field read first ends up in the high bits.
                StringBuffer bit24 =new StringBuffer();
                StringBuffer bit32 = new StringBuffer();
                StringBuffer bit40 = new StringBuffer();

                if(!restoringDefaults){
                    // With the widths LoadSettingsTask expects (lockTime and lastDoorArming two
                    // digits, the rest one), this gives eight digits. For example, lastDoorArming
                    // "01", armingDelay "0", chirp "1", pulse "0", lockTime "10" and lockUnlock
                    // "1" give "01010101", which is 0x55.
                    bit24.append(lastDoorArming).append(armingDelayTime).append(armDisarmChirp).append(unlockPulse).append(lockTime).append(lockUnlockTime);

                    // Same scheme: emergencyOverride, sirenType, antiCarjackingMode (two digits),
                    // automaticDoorLock, smartImmobilizer and autoReArm (two digits) make eight
                    // digits.
                    bit32.append(emergencyOverride).append(sirenType).append(antiCarjackingMode).append(automaticDoorLock).append(smartImmobilizer).append(autoReArm);

                    // Fixed "0000" digits sit between functionSelection and the three one-digit
                    // flags. With a one-digit functionSelection, this also totals eight digits.
                    bit40.append(functionSelection).append("0000").append(antiCarjacking).append(txUpgradeFeature).append(keylessWorkMode);

                    // parseInt with radix 2 needs digits only. A null column appends "null" to the
                    // buffer, and parseInt then throws NumberFormatException. The byte cast keeps
                    // the low 8 bits, so "10000000" (128) becomes -128.
                    byte bit24Byte = (byte)Integer.parseInt(bit24.toString(), 2) ;
                    byte bit32Byte = (byte)Integer.parseInt(bit32.toString(), 2) ;
                    byte bit40Byte = (byte)Integer.parseInt(bit40.toString(), 2) ;

                    // The checksum adds the signed byte values to 0xA1 as ints, then keeps the low
                    // byte. For example, 161 + 85 + 0 + 0 = 246, which is stored as (byte) 0xF6.
                    int lrcByte =  (0xA1 + bit24Byte + bit32Byte + bit40Byte);

                    // The fixed 16-byte frame ends with password bytes 4 and 5, so getKey
                    // must return at least 6 bytes. 's' is 0x73, matching the "73" key passed to
                    // saveCommand.
                    cmd = new byte[]{12, 0x15, 0x16, 's', 3, bit24Byte, bit32Byte, bit40Byte, (byte)lrcByte, 13, 0, 0, 0, 0, pwd[4], pwd[5]};

                }else {
                    // The restore frame has all three setting bytes set to 0. Its checksum is 0xA1
                    // alone, the same result the sum above gives for zero bytes.
                    cmd = new byte[]{12, 0x15, 0x16, 's', 3, 0, 0, 0, (byte)0xA1, 13, 0, 0, 0, 0, pwd[4], pwd[5]};
                }

                byte[] cypherCmd = CommandCodec.encode(cmd);


                // Expected reply "NO", unlike the "74" read command queued right after this by
                // SyncSettingsTask.
                saveCommand(cypherCmd, "73", "NO", "15", "16", 0, clientAddress);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Handles every click bound in bindClickListeners. Rows open a sub-screen, switches write one
     * column locally, save and restore start a send, and back closes the screen.
     */
    @Override
    public void onClick(View v) {
        String clientAddress = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_address", "");
        String content = null;
        // Cleared on every click, even for clicks that send nothing.
        responseReceived = false;
        ContentValues values = new ContentValues();
        Intent intent = new Intent();
        // Queried on every click, before the id is known, because the guard below needs it.
        boolean isPaired = isDevicePaired();
        // Only these ids require a paired and connected device. Save, back, restore and the
        // anti-carjacking switch skip both checks.
        if (v.getId() == R.id.lock_unlock_time_layout //Lock/Unlock Time
                || v.getId() == R.id.lock_time_layout
                || v.getId() == R.id.unlock_pulse_time_layout
                || v.getId() == R.id.arming_delay_layout
                || v.getId() == R.id.last_door_arming_layout
                || v.getId() == R.id.auto_re_arm_layout
                || v.getId() == R.id.last_door_arming_layout
                || v.getId() == R.id.auto_re_arm_layout
                || v.getId() == R.id.anti_carjacking_mode_layout
                || v.getId() == R.id.siren_type_layout
                || v.getId() == R.id.emergency_override_layout
                || v.getId() == R.id.keyless_work_layout
                || v.getId() == R.id.tx_upgrade_feature_layout
                || v.getId() == R.id.arm_disarm_with_chirp_switchbutton
                || v.getId() == R.id.smart_immobilizer_switchbutton
                || v.getId() == R.id.automatic_door_switchbutton) {
            // Pairing is tested for any client row with isauth = 1, not for the saved address.
            if (!isPaired) {
                showWarning(getResources().getString(R.string.text_please_paired_device));
                return;
            }
            Cursor connectedCursor = null;
            try {
                // Connection is checked for the saved address with isconnected = "1". If the query
                // returns a null cursor, the click is allowed through.
                connectedCursor = getContentResolver().query(BleClientsColumns.contentUri, null, "address=? and isconnected=?", new String[]{clientAddress, "1"}, null);
                if (connectedCursor != null && connectedCursor.getCount() == 0) {
                    showWarning(getResources().getString(R.string.text_device_is_not_disconnected));
                    return;
                }
            } finally {
                if (connectedCursor != null) {
                    connectedCursor.close();
                }
            }
        }
        // Set only by the row cases that break out of the switch. Every other case returns first,
        // so it is always assigned before the intent uses it.
        Class clazz;
        switch (v.getId()) {

            // Save arms the 5-second poll, then posts message 4 to run SyncSettingsTask. The poll
            // task must be rebuilt before the timer, since schedule needs both to be fresh.
            case R.id.save_parameter_txt:
                responseReceived = false;
                restartPollTask();
                restartTimer();
                // The first check comes 5000 ms after the send and then repeats every 5000 ms.
                // Whichever of message 1 or 3 arrives first cancels both the task and the timer.
                pollTimer.schedule(pollTask, 5000, 5000);
                handler.sendEmptyMessage(4);
                return;

            // Finishes through ActivityStack so the shared stack stays in step with the activity.
            case R.id.back:
                ActivityStack.getInstance().finishActivity(Setting_Seven_thousand_Activity.this);
                return;
            case R.id.lock_unlock_time_layout:
                clazz = Lock_Unlock_Time_Activity.class;
                break;
            case R.id.lock_time_layout:
                clazz = Lock_Time_Activity.class;
                break;
            case R.id.unlock_pulse_time_layout:
                clazz = Unlock_Pluse_Activity.class;
                break;
            case R.id.arming_delay_layout:
                clazz = Arming_Delay_Time_Activity.class;
                break;
            case R.id.last_door_arming_layout:
                clazz = Last_door_arming_Activity.class;
                break;
            case R.id.auto_re_arm_layout:
                clazz = AutoRe_ARM_Activity.class;
                break;
            case R.id.anti_carjacking_mode_layout:
                clazz = Anti_CarJacking_Mode_Activity.class;
                break;
            case R.id.siren_type_layout:
                clazz = SirenType_Activity.class;
                break;
            case R.id.emergency_override_layout:
                clazz = Emergency_Override_Activity.class;
                break;
            case R.id.keyless_work_layout:
                clazz = Keyless_Work_Mode_Activity.class;
                break;
            case R.id.tx_upgrade_feature_layout:
                clazz = Tx_Upgrade_Feature_Activity.class;
                break;
            // Asks for confirmation first. Only the yes callback sets restoringDefaults and starts
            // the same poll-and-save sequence as the save button.
            case R.id.restore_default_configuratioin_layout:
                new SimpleStyleDialog(this)
                        .title(getResources().getString(R.string.txt_Warning))
                        .message(getResources().getString(R.string.restore_default))
                        .positive(getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                            @Override
                            public void onClick(SimpleStyleDialog dialog) {
                                dialog.dismiss();
                                // Set before message 4 is posted, so the SyncSettingsTask started
                                // by that message sends the zeroed frame.
                                restoringDefaults = true;
                                responseReceived = false;
                                restartPollTask();
                                restartTimer();
                                pollTimer.schedule(pollTask, 5000, 5000);
                                handler.sendEmptyMessage(4);

                            }
                        }).negative(getResources().getString(R.string.text_no), new SimpleStyleDialog.Callback() {
                    @Override
                    public void onClick(SimpleStyleDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();

                return;

            // The tag holds a drawable id, so toString plus parseInt recovers it for the switch.
            // Tapping flips the drawable and the stored digit. A tag matching neither drawable
            // stores "0" and keeps the drawable unchanged.
            case R.id.arm_disarm_with_chirp_switchbutton:
                // "normal" state stands for "1", "selected" for "0"
                switch (Integer.parseInt(armDisarmWithChirpSwitch.getTag().toString())) {
                    case R.drawable.btn_selector_turnon_nomal:
                        armDisarmWithChirpSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        armDisarmWithChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                        content = "0";
                        break;
                    case R.drawable.btn_selector_turnon_sel:
                        armDisarmWithChirpSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        armDisarmWithChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                        content = "1";
                        break;
                    default:
                        content = "0";
                }
                // Only the local row changes here. Nothing reaches the device until save sends the
                // packed frame.
                values.put(FunctionSetupColumns.armDisarmChirp, content);
                getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress + "=?", new String[]{clientAddress});
                return;

            case R.id.smart_immobilizer_switchbutton:
                // "normal" state stands for "1", "selected" for "0"
                switch (Integer.parseInt(smartImmobilizerSwitch.getTag().toString())) {
                    case R.drawable.btn_selector_turnon_nomal:
                        smartImmobilizerSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        smartImmobilizerSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                        content = "0";
                        break;
                    case R.drawable.btn_selector_turnon_sel:
                        smartImmobilizerSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        smartImmobilizerSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                        content = "1";
                        break;
                    default:
                        content = "0";
                }
                values.put(FunctionSetupColumns.smartImmobilizer, content);
                getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress + "=?", new String[]{clientAddress});
                return;

            // Uses the opposite mapping to the chirp switch: "nomal" becomes selected with "1".
            // The selected case has no break, so it falls into default and stores "0".
            case R.id.automatic_door_switchbutton:
                switch (Integer.parseInt(automaticDoorSwitch.getTag().toString())) {
                    case R.drawable.btn_selector_turnon_nomal:
                        automaticDoorSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        automaticDoorSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                        content = "1";
                        break;
                    case R.drawable.btn_selector_turnon_sel:
                        automaticDoorSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        automaticDoorSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                    default:
                        content = "0";
                }
                values.put(FunctionSetupColumns.automaticDoorLock, content);
                getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress + "=?", new String[]{clientAddress});
                return;

            // Same mapping and fall-through as the automatic door switch, written to the
            // antiCarjacking column that fills bit40.
            case R.id.anti_carjacking__switchbutton:
                switch (Integer.parseInt(antiCarjackingSwitch.getTag().toString())) {
                    case R.drawable.btn_selector_turnon_nomal:
                        antiCarjackingSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        antiCarjackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                        content = "1";
                        break;
                    case R.drawable.btn_selector_turnon_sel:
                        antiCarjackingSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        antiCarjackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                    default:
                        content = "0";
                }
                values.put(FunctionSetupColumns.antiCarjacking, content);
                getContentResolver().update(FunctionSetupColumns.contentUri, values, FunctionSetupColumns.bleClientAddress + "=?", new String[]{clientAddress});
                return;

            default:
                return;
        }
        // Only row clicks reach this point. The sub-screen opens and this screen is finished, so
        // on return it is built again through onCreate.
        intent.setClass(this, clazz);
        startActivity(intent);
        ActivityStack.getInstance().finishActivity(Setting_Seven_thousand_Activity.this);

    }

    /**
     * Sets up views and listeners, then posts one handler message to start. Message 0 sends a
     * fresh read. Message 3 is used when the extras carry "operation_opton" equal to "back" and
     * only reloads the stored row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_am7000_setting);
        initViews();
        bindClickListeners();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Stays 0 when there are no extras or the option is anything other than "back".
        int msgWhat = 0;
        if (null != bundle) {
            String operation = bundle.getString("operation_opton");
            if (!TextUtils.isEmpty(operation) && operation.equals("back")) {
                msgWhat = 3;
            }
        }
        handler.sendEmptyMessage(msgWhat);
    }

    /**
     * The back key finishes through ActivityStack. Returning false for every key reports the event
     * as unhandled, so default key handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.getInstance().finishActivity(Setting_Seven_thousand_Activity.this);
        }
        return false;
    }


    /**
     * The receiver is registered on every resume, and registerCentralReceiver keeps it to a single
     * registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerCentralReceiver();
    }

    /**
     * Unregistering in onStop means broadcasts that arrive while the screen is stopped are not
     * handled, and no message 3 is posted for them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(centralReceiver);
    }

    /**
     * Listens only for "com.fennonex.immobilizer.central.receive" through LocalBroadcastManager,
     * so only broadcasts sent inside the app arrive here.
     */
    public void registerCentralReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fennonex.immobilizer.central.receive");
        // Removing the receiver before adding it means repeated onResume calls do not register it
        // twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(centralReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(centralReceiver, intentFilter);
    }

    /**
     * Returns true if any BLE client row has isauth = "1". A null cursor or zero rows gives false.
     * The cursor is closed in every case.
     */
    public boolean isDevicePaired() {
        Cursor pairedCursor = null;
        try {
            pairedCursor = getContentResolver().query(BleClientsColumns.contentUri, null, "isauth=?", new String[]{"1"}, null);
            if (pairedCursor != null && pairedCursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (pairedCursor != null) {
                pairedCursor.close();
            }
        }

    }

    /**
     * Runs on the main thread and turns central broadcasts into handler messages.
     */
    private class CentralReceiver extends BroadcastReceiver {

        public CentralReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fennonex.immobilizer.central.receive")) {
                String operationResult = intent.getStringExtra("operation_result");
                // An "operation_result" of "failure" adds a warning, but the message 3 below is
                // still posted, so the exchange counts as answered either way.
                if (!TextUtils.isEmpty(operationResult) && operationResult.equals("failure")) {
                    String content = getResources().getString(R.string.text_under_setting_mode);
                    showWarning(content);
                }
                // Message 3 marks the reply, stops the poll, and reloads the stored row into the
                // UI.
                handler.sendEmptyMessage(3);
            }
            if (action.equals("com.fennonex.immobilizer.connectnotble")) {
                handler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Builds a new poll task that posts the timeout message 1 each time it runs before a reply has
     * been seen. The previous task is cancelled first so it cannot fire again.
     */
    public void restartPollTask() {
        if (null != pollTask) {
            pollTask.cancel();
        }
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. Only the message is posted here, so all UI work stays
                // on the handler's thread.
                if (!responseReceived) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
    }

    /**
     * Shows the progress dialog on the UI thread, then queues the read command off the main
     * thread.
     */
    private class SendInitTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            sendInitCommand();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

    /**
     * Used by save and restore. It queues the "73" settings frame first and then the "74" read, in
     * that order.
     */
    private class SyncSettingsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            sendSettingsFromDb();
            sendInitCommand();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

    /**
     * The single place that moves the screen between states. Each code either starts a send or
     * ends one and tidies up the dialog, task and timer.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Starts a read: resets the flag, rebuilds the task and timer, arms the 5-second
                // poll, then queues command "74".
                case 0:
                    responseReceived = false;
                    restartPollTask();
                    restartTimer();
                    pollTimer.schedule(pollTask, 5000, 5000);
                    new SendInitTask().execute();
                    break;
                // Timeout: stops the poll and dismisses progress. Setting responseReceived true
                // keeps the task from posting again if it fires once more before the cancel takes
                // effect.
                case 1:
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                    }
                    if (null != pollTask) {
                        pollTask.cancel();
                    }
                    if (null != pollTimer) {
                        pollTimer.cancel();
                    }
                    responseReceived = true;
                    restoringDefaults = false;
                    String content = getResources().getString(R.string.msg_send_timeout);
                    showWarning(content);
                    break;

                // Reply: ends the exchange the same way as a timeout, then reloads the stored
                // settings instead of showing a warning.
                case 3:
                    responseReceived = true;
                    restoringDefaults = false;
                    if( progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    if (null != pollTask) {
                        pollTask.cancel();
                    }
                    if (null != pollTimer) {
                        pollTimer.cancel();
                    }
                    new LoadSettingsTask().execute();
                    break;
                // The caller has already armed the poll before posting this, so this case only
                // starts the background send.
                case 4:
                    new SyncSettingsTask().execute();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queries the FunctionSetup row off the main thread and applies it to the views on the main
     * thread. The cursor is passed from one step to the next and closed in onPostExecute.
     */
    private class LoadSettingsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            String clientAddress = getSharedPreferences("immobilizer", MODE_PRIVATE).getString("central_address", "");
            return getContentResolver().query(FunctionSetupColumns.contentUri, null, FunctionSetupColumns.bleClientAddress + "=?", new String[]{clientAddress}, null);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Cursor cursor = null;
            try {
                cursor = (Cursor) result;
                // Only the first row is shown, the same row sendSettingsFromDb packs.
                if (null != cursor && cursor.getCount() > 0 && cursor.moveToNext()) {
                    String lockUnlockTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lockUnlockTime));
                    String lockTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lockTime));
                    String unlockPulse = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.unlockPulse));
                    String armDisarmChirp = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.armDisarmChirp));
                    String armingDelayTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.armingDelayTime));
                    String lastDoorArming = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.lastDoorArming));
                    String autoReArm = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.autoReArm));
                    String smartImmobilizer = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.smartImmobilizer));
                    String automaticDoorLock = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.automaticDoorLock));
                    String antiCarjacking = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.antiCarjacking));
                    String antiCarjackingMode = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.antiCarjackingMode));
                    String sirenType = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.sirenType));
                    String emergencyOverride = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.emergencyOverride));
                    String txUpgradeFeature = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.txUpgradeFeature));
                    String keylessWorkMode = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.keylessWorkMode));
                    String immobilizationWaitTime = cursor.getString(cursor.getColumnIndex(FunctionSetupColumns.immobilizationWaitTime));

                    // Lock Unlock time
                    if (!TextUtils.isEmpty(lockUnlockTime)) {
                        if (lockUnlockTime.equals("1")) {
                            lockUnlockTimeValueTxt.setText("3.5 Sec");
                        } else if (lockUnlockTime.equals("0")) {
                            lockUnlockTimeValueTxt.setText("0.5 Sec");
                        }
                    }

                    // Lock time
                    if (!TextUtils.isEmpty(lockTime)) {
                        if (lockTime.equals("00")) {
                            lockTimeValueTxt.setText(getResources().getString(R.string.text_same_as_j1));
                        } else if (lockTime.equals("01")) {
                            lockTimeValueTxt.setText("15 Sec");
                        } else if (lockTime.equals("10")) {
                            lockTimeValueTxt.setText("30 Sec");
                        }
                    }
                    // Unlock Pulse
                    if (!TextUtils.isEmpty(unlockPulse)) {
                        if (unlockPulse.equals("1")) {
                            unlockPulseValueTxt.setText(getResources().getString(R.string.text_tow_pulse));
                        } else if (unlockPulse.equals("0")) {
                            unlockPulseValueTxt.setText(getResources().getString(R.string.text_one_pulse));
                        }
                    }
                    // Arm Disarm with chirp
                    if (!TextUtils.isEmpty(armDisarmChirp)) {
                        // Mirrors the chirp toggle in onClick: "1" gives the "nomal" drawable and
                        // "0" gives the selected one. The tag is set with the background so later
                        // taps read the right state.
                        if (armDisarmChirp.equals("1")) {
                            armDisarmWithChirpSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                            armDisarmWithChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                        } else if (armDisarmChirp.equals("0")) {
                            armDisarmWithChirpSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                            armDisarmWithChirpSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                        }
                    }

                    // arming delay time
                    if (!TextUtils.isEmpty(armingDelayTime)) {
                        if (armingDelayTime.equals("1")) {
                            armingDelayValueTxt.setText("30 Sec");
                        } else if (armingDelayTime.equals("0")) {
                            armingDelayValueTxt.setText("3 Sec");
                        }
                    }
                    //Last Door Arming
                    if (!TextUtils.isEmpty(lastDoorArming)) {
                        if (lastDoorArming.equals("00")) {
                            lastDoorArmingValueTxt.setText(getResources().getString(R.string.text_on_with_lock_sunlue));
                        } else if (lastDoorArming.equals("01")) {
                            lastDoorArmingValueTxt.setText(getResources().getString(R.string.text_off));
                        } else if (lastDoorArming.equals("10")) {
                            lastDoorArmingValueTxt.setText(getResources().getString(R.string.text_on_without_lock_sunlue));
                        }
                    }

                    // Auto(Re) arm
                    if (!TextUtils.isEmpty(autoReArm)) {
                        if (autoReArm.equals("00")) {
                            autoReArmValueTxt.setText(getResources().getString(R.string.text_on_with_lock_sunlue));
                        } else if (autoReArm.equals("01")) {
                            autoReArmValueTxt.setText(getResources().getString(R.string.text_off));
                        } else if (autoReArm.equals("10")) {
                            autoReArmValueTxt.setText(getResources().getString(R.string.text_on_without_lock_sunlue));
                        }
                    }
                    //smartImmobilizer
                    if (!TextUtils.isEmpty(smartImmobilizer)) {
                        // Uses the same mapping as the chirp switch: "1" is "nomal" and "0" is
                        // selected.
                        if (smartImmobilizer.equals("1")) {
                            smartImmobilizerSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                            smartImmobilizerSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        } else if (smartImmobilizer.equals("0")) {
                            smartImmobilizerSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                            smartImmobilizerSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        }
                    }
                    //automaticDoorLock
                    if (!TextUtils.isEmpty(automaticDoorLock)) {
                        // Uses the reverse mapping, matching the automatic door toggle in onClick:
                        // "1" is selected and "0" is "nomal".
                        if (automaticDoorLock.equals("1")) {
                            automaticDoorSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                            automaticDoorSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        } else if (automaticDoorLock.equals("0")) {
                            automaticDoorSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                            automaticDoorSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        }
                    }

                    //Anti Carjacking
                    if (!TextUtils.isEmpty(antiCarjacking)) {
                        if (antiCarjacking.equals("1")) {
                            antiCarjackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
                            antiCarjackingSwitch.setTag(R.drawable.btn_selector_turnon_sel);
                        } else if (antiCarjacking.equals("0")) {
                            antiCarjackingSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                            antiCarjackingSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
                        }
                    }
                    // Anti Carjacking mode
                    if (!TextUtils.isEmpty(antiCarjackingMode)) {
                        if (antiCarjackingMode.equals("00")) {
                            antiCarjackingModeValueTxt.setText(getResources().getString(R.string.text_mode_c));
                        } else if (antiCarjackingMode.equals("01")) {
                            antiCarjackingModeValueTxt.setText(getResources().getString(R.string.text_mode_a));
                        } else if (antiCarjackingMode.equals("10")) {
                            antiCarjackingModeValueTxt.setText(getResources().getString(R.string.text_mode_b));
                        }
                    }
                    //sirenType
                    if (!TextUtils.isEmpty(sirenType)) {
                        if (sirenType.equals("1")) {
                            sirenTypeValueTxt.setText(getResources().getString(R.string.text_horn));
                        } else if (sirenType.equals("0")) {
                            sirenTypeValueTxt.setText(getResources().getString(R.string.text_siren));
                        }
                    }

                    //emergencyOverride
                    if (!TextUtils.isEmpty(emergencyOverride)) {
                        if (emergencyOverride.equals("1")) {
                            emergencyOverrideValueTxt.setText(getResources().getString(R.string.text_pin_codeshenlue));
                        } else if (emergencyOverride.equals("0")) {
                            emergencyOverrideValueTxt.setText(getResources().getString(R.string.text_simpleway_sunlue));
                        }
                    }

                    //txUpgradeFeature
                    if (!TextUtils.isEmpty(txUpgradeFeature)) {
                        if (txUpgradeFeature.equals("1")) {
                            txUpgradeFeatureValueTxt.setText(getResources().getString(R.string.text_trunken_shenlue));
                        } else if (txUpgradeFeature.equals("0")) {
                            txUpgradeFeatureValueTxt.setText(getResources().getString(R.string.text_panic_enable));
                        }
                    }

                    //keyless Work
                    if (!TextUtils.isEmpty(keylessWorkMode)) {
                        if (keylessWorkMode.equals("1")) {
                            keylessWorkValueTxt.setText(getResources().getString(R.string.text_mode_a));
                        } else if (keylessWorkMode.equals("0")) {
                            keylessWorkValueTxt.setText(getResources().getString(R.string.text_mode_b));
                        }
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }

}
