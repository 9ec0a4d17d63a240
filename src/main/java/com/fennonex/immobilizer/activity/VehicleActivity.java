/*
 * Pairs the phone with a BLE central. It scans for devices, prompts for a six-character password,
 * queues a two-frame authentication command in the content provider and waits for a reply
 * broadcast. The add button starts a scan guarded by an 18-second search timeout; an
 * input_center_pwd broadcast stops that search and opens the prompt, whose listener sends what=2
 * to MessageHandler to build and store the frames and arm an 8-second authentication timeout. A
 * central_reply_pwd broadcast either saves the device as authorized or reopens the prompt. Timer
 * threads only post messages, so state changes run on the main thread, sharing the searchStopped
 * flag and the static currentVehicle.
 */
package com.fennonex.immobilizer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.headsup.database.ProviderContract.UnpackDataColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.entity.Vehicle;
import com.fennonex.immobilizer.pairing.ChoosePairingAdapter;
import com.fennonex.immobilizer.service.LocalService;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.immobilizer.view.PairedAlertDialog;
import com.fennonex.progressdialog.LoadingDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VehicleActivity extends BaseAppCompatActivity implements View.OnClickListener{

    /**
     * Static, so every instance of this activity shares it. It is set true when a prompt opens, on
     * cancel and while authentication runs, and false when a search or authentication times out, a
     * new search starts or a device is saved.
     */
    public static boolean pendingPasswordInput;
    /**
     * Static holder of the password being tried. PasswordClickListener and the
     * set_central_pwd_temp broadcast replace it; MessageHandler case 2 and saveAuthorizedDevice
     * read its password, and would throw while it is still null.
     */
    public static Vehicle currentVehicle;
    private Button backButton, addDeviceButton;
    private TextView formationsText;
    private ListView pairedList;
    private LayoutInflater layoutInflater;
    /**
     * Package-private so PasswordClickListener can read them. Both are assigned only in
     * showPasswordDialog, so they stay null until the first prompt is shown.
     */
    TextView blueNameEdit;
    EditText passwordEdit;
    private BluetoothAdapter bluetoothAdapter;KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager powerManager;
    private LocalService localService;
    private Timer scheduleTimer, authTimer;private TextView promptTitle;
    /**
     * Name to store for the device. PasswordClickListener sets it, case 2 and saveAuthorizedDevice
     * write it to the clients table, and it is reset to null after a save.
     */
    String bleName;

    private ChoosePairingAdapter pairedAdapter = null;
    /**
     * Cursor over authorized clients, first loaded in initViews and later replaced from
     * QueryCursorTask's worker thread.
     */
    private Cursor cursor = null;
    /**
     * The message dialog currently shown; showMessageDialog dismisses the previous one before
     * building a new one.
     */
    private Dialog dialog = null;
    private LoadingDialog progressDialog = null;
    private TimerTask searchTask = null;
    private TimerTask authTask = null;
    /**
     * Stop flag shared by both timer tasks: while it is true, a firing task posts nothing. It is
     * set false when a search or authentication starts and true when either ends.
     */
    private boolean searchStopped = false;
    private ResultReceiver resultReceiver = new ResultReceiver();
    /**
     * Built during construction on the main thread, so the no-argument Handler binds to the main
     * looper and messages from timer threads are handled on the UI thread.
     */
    MessageHandler messageHandler = new MessageHandler();
    /**
     * These four permission hooks override base-class methods and do nothing on this screen.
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


    /**
     * Re-queries clients with isauth=1 off the main thread and passes the new cursor to the
     * adapter on the main thread. If the service has not connected yet there is no adapter, and
     * the cursor is only kept in the field.
     */
    private class QueryCursorTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            cursor = getContentResolver().query(ProviderContract.BleClientsColumns.contentUri,null,"isauth=?", new String[]{"1"},null);
            return cursor;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (pairedAdapter != null){
                pairedAdapter.changeCursor(cursor);
            }
        }
    }

    /**
     * what=0 is the search timeout from searchTask, what=1 the authentication timeout from
     * authTask, and what=2 the start of authentication sent by PasswordClickListener; any other
     * value does nothing.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String center_address = sharedPreferences.getString("center_address","");
            switch (message.what) {
                case 0:
                    // localService is used without a null check, so this relies on the service
                    // still being bound. Clearing "operation" undoes the "IsPair" value set when
                    // the search began.
                    localService.stopScan();
                    editor.putString("operation", "");
                    editor.commit();
                    searchStopped = true;
                    if (searchTask != null) searchTask.cancel();
                    if (scheduleTimer != null) scheduleTimer.cancel();
                    if (progressDialog != null) progressDialog.dismiss();
                    pendingPasswordInput = false;
                    showMessageDialog(getResources().getString(R.string.text_no_seach_ble_devices));
                    return;
                case 1:
                    searchStopped = true;
                    if (authTask != null) authTask.cancel();
                    if (authTimer != null) authTimer.cancel();
                    if (progressDialog != null) progressDialog.dismiss();
                    pendingPasswordInput = false;
                    //全部设备
                    getContentResolver().delete(UnpackDataColumns.contentUri,null,null);
                    showMessageDialog(getResources().getString(R.string.msg_send_timeout));
                    return;
                case 2:
                    Bundle bundle = message.getData();
                    String address = bundle.getString("address");
                    // Returns without any message to the user if the address, the password or the
                    // stored center_address is empty.
                    if (TextUtils.isEmpty(address) || TextUtils.isEmpty(currentVehicle.getPwd()) || TextUtils.isEmpty(center_address))return;
                    String central_pwd = currentVehicle.getPwd();
                    char digit1 = central_pwd.charAt(0);char digit2 = central_pwd.charAt(1);char digit3 = central_pwd.charAt(2);char digit4 = central_pwd.charAt(3);char digit5 = central_pwd.charAt(4);char digit6 = central_pwd.charAt(5);
                    // center_address must split into at least six colon-separated hex parts, such
                    // as "0A:1B:2C:3D:4E:5F". Fewer parts throw ArrayIndexOutOfBoundsException and
                    // a non-hex part throws NumberFormatException, both on the main thread.
                    String[] inphone_address = center_address.split(":");

                    // First frame: fixed leading bytes, then the first five address parts each
                    // parsed from hex into one byte, then the first two bytes of
                    // CommandCodec.suffixBytes(). For "0A:1B:2C:3D:4E:5F" the address bytes are
                    // 0x0A, 0x1B, 0x2C, 0x3D and 0x4E.
                    byte[] pkg_1 = new byte[]{(byte)0x0B,(byte)0x02,(byte)0x01,(byte)0x0A,(byte)0x0C,(byte)0x15,(byte)0x16,(byte)0xF0,(byte)0x0C,
                            (byte) Integer.parseInt(inphone_address[0],16),(byte)Integer.parseInt(inphone_address[1],16),
                            (byte)Integer.parseInt(inphone_address[2],16),(byte)Integer.parseInt(inphone_address[3],16),
                            (byte)Integer.parseInt(inphone_address[4],16),CommandCodec.suffixBytes()[0],
                            CommandCodec.suffixBytes()[1]
                    };

                    // Second frame: fixed leading bytes, the sixth address part, the six password
                    // characters mapped by charToHex and a sum byte, then a fixed byte and three
                    // suffix bytes. The sum adds 0x127, the six address values and the six digit
                    // values, and the byte cast keeps only its low 8 bits, so a total of 0x2A5 is
                    // stored as 0xA5.
                    byte[] pkg_2 = new byte[]{(byte) 0x0B,(byte) 0x02,(byte) 0x02,(byte) 0x09,(byte)Integer.parseInt(inphone_address[5],16),
                            (byte) charToHex(digit1),(byte)charToHex(digit2),(byte)charToHex(digit3),(byte)charToHex(digit4),(byte)charToHex(digit5),
                            (byte)charToHex(digit6),(byte)(Integer.parseInt(inphone_address[0],16) + 0x127 + Integer.parseInt(inphone_address[1],16) + Integer.parseInt(inphone_address[2],16)
                            + Integer.parseInt(inphone_address[3],16) +Integer.parseInt(inphone_address[4],16)+ Integer.parseInt(inphone_address[5],16) + charToHex(digit1)+ charToHex(digit2)
                            + charToHex(digit3)+ charToHex(digit4)+ charToHex(digit5)+charToHex(digit6)),
                            (byte)0x0D,CommandCodec.suffixBytes()[0],CommandCodec.suffixBytes()[1],CommandCodec.suffixBytes()[2]
                    };
                    //新增一条认证数据，第一帧
                    upsertAuthRecord("f0", "f0", pkg_1, "2", "1", address);
                    //新增一条认证数据， 第二帧
                    upsertAuthRecord("f0", "f0", pkg_2, "2", "2", address);

                    // Records the attempted password and chosen name on this address's client row.
                    // isauth is not in the values, so the update leaves it unchanged until a reply
                    // confirms.
                    ContentValues values = new ContentValues();
                    values.put("password",currentVehicle.getPwd());
                    values.put("blename",bleName);
                    getContentResolver().update(ProviderContract.BleClientsColumns.contentUri,values,"address=?",new String[]{address});
                    pendingPasswordInput = true;
                    // 开始认证
                    searchStopped = false;
                    progressDialog = LoadingDialog.createDialog(VehicleActivity.this, getResources().getString(R.string.text_authentication_moment), false, null);
                    try { progressDialog.show(); } catch (Exception e) {}
                    // Both the task and the timer are rebuilt for each attempt because a cancelled
                    // TimerTask or Timer cannot be scheduled again. The first timeout fires after
                    // 8 s and would repeat every 8 s, but case 1 cancels the timer on its first
                    // run.
                    resetAuthTask();
                    resetAuthTimer();
                    authTimer.schedule(authTask, 8000L, 8000L);
            }
        }
    }

    /**
     * Builds a new prompt on every call and points blueNameEdit and passwordEdit at its fields,
     * which the new PasswordClickListener reads on confirm. The name hint shows the device name,
     * and that name is used when the field is left empty.
     */
    public void showPasswordDialog(String name,String address) {
        PairedAlertDialog dialog;
        dialog = new PairedAlertDialog(VehicleActivity.this).build();
        dialog.setTitle(name).
                setPositiveButton(getResources().getString(R.string.text_yes), new PasswordClickListener(this,name,address)).
                setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingPasswordInput = true;
                    }
                });
        pendingPasswordInput = true;
        promptTitle = dialog.getTitleView();blueNameEdit = dialog.getNameEdit();blueNameEdit.setHint(name);passwordEdit = dialog.getPasswordEdit();
        promptTitle.setText(name);
        // Errors from show() are ignored, so a prompt whose window cannot be shown never appears
        // and nothing is reported.
        try {
            dialog.show();
        } catch (Exception e) {}

    }

    /**
     * Must run after initViews, which looks up both buttons.
     */
    public void setListeners() {
        backButton.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
    }

    /**
     * Builds the message window on the application context and sets it to the overlay window type
     * on API 26 and later or the system-alert type below. It closes after 3 seconds; the delayed
     * close reads the dialog field when it runs, so it closes whichever message dialog is current
     * at that moment.
     */
    public void showMessageDialog(String msg) {
        if (dialog != null) dialog.dismiss();
        View view = View.inflate(this, R.layout.dialog_main, null);
        TextView dialogMessage = (TextView) view.findViewById(R.id.dialog_message);
        dialogMessage.setText(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setView(view);
        dialog = builder.create();
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (currentVersion >= android.os.Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        try {
            dialog.show();
        } catch (Exception e) {}
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }public void initViews() {
        // Resets the pending flag and creates a search progress dialog that is not shown yet. It
        // then looks up the views and loads the authorized-clients cursor on the main thread; the
        // list adapter is built from that cursor only once the service connects.
        pendingPasswordInput = false;
        progressDialog = LoadingDialog.createDialog(VehicleActivity.this, getResources().getString(R.string.text_seacher_waiting_moment),false,null);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


        backButton = (Button) findViewById(R.id.back);

        addDeviceButton = (Button) findViewById(R.id.add_device_btn);
        formationsText = (TextView) findViewById(R.id.formationstxt);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pairedList = (ListView) findViewById(R.id.paiedlist);

        cursor = getContentResolver().query(ProviderContract.BleClientsColumns.contentUri,null,"isauth=?", new String[]{"1"},null);
    }

    /**
     * Upserts one queued outgoing frame. Rows are keyed by receive/send command, frame count,
     * frame index and client address. Calling again for the same frame replaces its command bytes
     * and send time instead of adding a row, and marks it unsent again.
     */
    public void upsertAuthRecord(String receiveCommand,String sendCommand,byte[] command,String totalFrames,String currentFrame,String bleClientAddress){
        // "SS" prints milliseconds with at least two digits, so 7 ms becomes "07" and 250 ms
        // becomes "250".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();calendar.setTime(date);
        Cursor authCursor = null;
        // The send time is 50 ms after now, and the lenient calendar carries any overflow:
        // 12:00:00.980 becomes 12:00:01.030.
        calendar.set(Calendar.MILLISECOND,calendar.get(Calendar.MILLISECOND)+50);
        try {
            // Parsing the formatted text and formatting it again gives the same string. A
            // ParseException here skips the write completely and only prints the stack trace.
            date = format.parse(format.format(calendar.getTime()));
            String sendTime = format.format(date);
            ContentValues values = new ContentValues();
            values.put(UnpackDataColumns.commandMessage, CommandCodec.encode(command));
            values.put(UnpackDataColumns.sendDate, sendTime);
            values.put(UnpackDataColumns.hasSent, 0);

            // Looks for a row whose five key columns all match, then reuses the same selection for
            // the update so only those rows change.
            authCursor = getContentResolver().query(UnpackDataColumns.contentUri,null,UnpackDataColumns.receiveCommand + "=? and " + UnpackDataColumns.sendCommand +"=? and " + UnpackDataColumns.totalFrames + "=? and " + UnpackDataColumns.currentFrame +"=? and " + UnpackDataColumns.bleClientAddress + "=?", new String[]{receiveCommand,sendCommand,totalFrames,currentFrame,bleClientAddress},null);
            if (authCursor != null && authCursor.getCount() > 0){
                getContentResolver().update(UnpackDataColumns.contentUri,values,UnpackDataColumns.receiveCommand + "=? and " + UnpackDataColumns.sendCommand +"=? and " + UnpackDataColumns.totalFrames + "=? and " + UnpackDataColumns.currentFrame +"=? and " + UnpackDataColumns.bleClientAddress + "=?", new String[]{receiveCommand,sendCommand,totalFrames,currentFrame,bleClientAddress});
            }else {
                //插入一条数据
                values.put(UnpackDataColumns.receiveCommand, receiveCommand);
                // The key columns are added only on insert because an update keeps the existing
                // ones.
                values.put(UnpackDataColumns.sendCommand, sendCommand);
                values.put(UnpackDataColumns.totalFrames,totalFrames);
                values.put(UnpackDataColumns.currentFrame,currentFrame);
                values.put(UnpackDataColumns.bleClientAddress,bleClientAddress);
                getContentResolver().insert(UnpackDataColumns.contentUri, values);
            }

        } catch (ParseException e1) {
            e1.printStackTrace();
        }finally {
            // Closes the lookup cursor even when the query or the write throws.
            if (authCursor != null){
                authCursor.close();
            }
        }

    }
    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent in this process arrive. It is
     * called from onResume and undone in onPause, so anything sent while the activity is paused is
     * missed. ResultReceiver acts on four of these actions; the rest reach no branch that does
     * anything.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennonex.immobilizer.finddevice");
        filter.addAction("com.fennonex.immobilizer.input_center_pwd");
        filter.addAction("com.fennonex.immobilizer.central_reply_pwd");
        filter.addAction("com.fennonex.immobilizer.set_central_pwd_temp");
        filter.addAction("com.fennonex.immobilizer.central.connected");
        filter.addAction("com.fennonex.immobilizer.connectnotble");
        filter.addAction("com.fennonex.immobilizer.search.for.ble.devices");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (v.getId()){
            //添加设备
            case R.id.add_device_btn:
                boolean gpsEnabled = false;
                android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
                gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // Java precedence reads this as (adapter present and off) or GPS off. With no
                // adapter only GPS is checked, and the Bluetooth message takes priority when both
                // are off.
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() || !gpsEnabled) {
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
                        showMessageDialog(getResources().getString(R.string.bluetooth_is_off_turn_on_title));
                        return;
                    }
                    if (!gpsEnabled){
                        showMessageDialog(getResources().getString(R.string.gps_is_off_turn_on_title));
                        return;
                    }
                }
                // "IsPair" is cleared again by the search timeout, by the search-ended broadcast
                // and by onDestroy.
                editor.putString("operation", "IsPair");editor.commit();
                // Stopping first restarts a scan that is already running. If the service is not
                // bound yet no scan starts, but the timeout below is still armed.
                if (localService != null) {
                    localService.stopScan();
                    localService.startScan();
                }
                pendingPasswordInput = false;searchStopped = false;resetSearchTask();
                resetSearchTimer();
                // The first search timeout fires after 18 s and would repeat every 18 s while
                // searchStopped is false; case 0 cancels the timer on its first run.
                scheduleTimer.schedule(searchTask, 18000L, 18000L);
                progressDialog = LoadingDialog.createDialog(VehicleActivity.this, getResources().getString(R.string.text_seacher_waiting_moment),false,null);
                try {
                    progressDialog.show();
                } catch (Exception e) {}
                break;
            //返回
            case R.id.back:
                ActivityStack.getInstance().finishActivity(this);
                break;
        }


    }

    /**
     * initViews must come before setListeners. A device with no Bluetooth adapter closes the
     * activity, and a disabled adapter triggers the system enable request with request code 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_switchvehicles);

        initViews();
        setListeners();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter == null) {
            ActivityStack.getInstance().finishActivity(this);
            return;
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
        }
    }

    /**
     * Re-enables the keyguard that onResume disabled and clears the "operation" preference left by
     * a search.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("operation", "");
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes through ActivityStack so the stack stays in step.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.getInstance().finishActivity(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases what onResume and onServiceConnected set up. The unbind uses the application
     * context, matching the bind call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        getApplicationContext().unbindService(serviceConnection);
        getContentResolver().unregisterContentObserver(authObserver);
    }

    /**
     * The keyguard lock is created once and disabled on every resume. Rebinding causes
     * onServiceConnected to run again, which builds a new adapter and registers the observer
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("");
        keyguardLock.disableKeyguard();
        registerReceiver();
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, LocalService.class);
        getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connect, builds the list adapter around the preloaded cursor and watches the clients
     * table so changes re-query the list. localService is null until this runs and again after
     * disconnect.
     */
    private AuthObserver authObserver = new AuthObserver();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localService = ((LocalService.LocalBinder) service).getService();
            // Each connection builds a new adapter around whatever cursor the field holds at that
            // time.
            pairedAdapter = new ChoosePairingAdapter(VehicleActivity.this, localService, cursor);
            pairedList.setAdapter(pairedAdapter);
            // Passing true also reports changes to URIs beneath the clients URI.
            getContentResolver().registerContentObserver(ProviderContract.BleClientsColumns.contentUri,true,authObserver);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            localService = null;
        }
    };

    /**
     * Marks the device authorized (isauth=1) by address, inserting the row if needed, which puts
     * it in the list. The name is written only when set, so an existing name is kept. It then
     * saves type, password and address to prefs, notifies the main page, restarts the scan and
     * clears the form. localService and the prompt views must exist.
     */
    public void saveAuthorizedDevice(String center_address,String return_center_type){

        ContentValues values = new ContentValues();
        values.put("address",center_address);values.put("password",currentVehicle.getPwd());values.put("isauth","1");
        if(!TextUtils.isEmpty(bleName)){
            values.put("blename",bleName);
        }
        Cursor clientCursor = null;
        try {
            clientCursor = getContentResolver().query(ProviderContract.BleClientsColumns.contentUri,null,"address=?", new String[]{center_address},null);
            if (clientCursor != null && clientCursor.getCount() > 0){
                getContentResolver().update(ProviderContract.BleClientsColumns.contentUri, values,"address=?", new String[]{center_address});
            }else {
                getContentResolver().insert(ProviderContract.BleClientsColumns.contentUri,values);
            }
        } finally {
            if (clientCursor != null){
                clientCursor.close();
            }
        }

        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // central_type becomes "00" only for one exact type string and "01" for any other. The
        // caller passes the devicename extra here, so a null value throws.
        editor.putString("central_type", return_center_type.equals("AM7000BLE") ? "00" : "01");
        editor.putString("central_pwd", currentVehicle.getPwd());
        editor.putString("central_address", center_address);
        editor.commit();

        Intent updateCenterIntent = new Intent();
        updateCenterIntent.setAction("com.fennonex.immobilizer.central.switch.page");
        LocalBroadcastManager.getInstance(VehicleActivity.this).sendBroadcast(updateCenterIntent);
        localService.startScan();
        // With bleName reset, the next prompt falls back to its device name unless the user types
        // a name.
        bleName = null;passwordEdit.setText("");blueNameEdit.setText("");
    }

    private class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fennonex.connectnotble")) {
            } else if (action.equals("com.fennonex.immobilizer.input_center_pwd")) {
                // A device needs a password: end the search timeout and its progress dialog before
                // opening the prompt.
                searchStopped = true;
                if (searchTask != null) searchTask.cancel();
                if (scheduleTimer != null) scheduleTimer.cancel();
                if (progressDialog != null) progressDialog.dismiss();
                pendingPasswordInput = true;
                String address = intent.getStringExtra("address");
                String deviceName = intent.getStringExtra("devicename");
                showPasswordDialog(deviceName,address);

            } else if (action.equals("com.fennonex.immobilizer.central_reply_pwd")) {
                // Any reply ends authentication. "00" saves the device; "01" shows an error and
                // reopens the prompt. Any other value, or a missing return_type, only leaves the
                // dialog closed and the timers cancelled.
                searchStopped = true;
                if (progressDialog != null) progressDialog.dismiss();
                if (authTask != null) authTask.cancel();
                if (authTimer != null) authTimer.cancel();

                String address = intent.getStringExtra("address");
                String devicename = intent.getStringExtra("devicename");
                String return_type = intent.getStringExtra("return_type");
                if (!TextUtils.isEmpty(return_type)) {
                    if (return_type.trim().equals("00")) {
                        pendingPasswordInput = false;
                        // The devicename extra is passed as the type argument of
                        // saveAuthorizedDevice.
                        saveAuthorizedDevice(address, devicename);
                    }else if (return_type.trim().equals("01")) {
                        showMessageDialog(getResources().getString(R.string.text_password_input_error));
                        pendingPasswordInput = true;
                        // The error message and the new prompt appear at the same time.
                        showPasswordDialog(devicename,address);

                    }
                }

            } else if (action.equals("com.fennonex.immobilizer.set_central_pwd_temp")){
                // Replaces the current vehicle with the extra as given, without the six-character
                // checks that PasswordClickListener applies.
                String central_pwd = intent.getStringExtra("central_password");
                currentVehicle = new Vehicle();
                currentVehicle.setPwd(central_pwd);

            }else if("com.fennonex.immobilizer.search.for.ble.devices".equals(action)){
                // The search ended elsewhere: clear "operation" and stop the search timeout
                // without showing a message.
                SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("operation", "");
                editor.commit();
                if (progressDialog != null){
                    progressDialog.dismiss();
                }
                searchStopped = true;
                if (searchTask != null) searchTask.cancel();
                if (scheduleTimer != null) scheduleTimer.cancel();
            }
        }
    }

    /**
     * Its Handler is created on the main thread, so onChange runs there. Each change starts a new
     * background re-query, so several quick changes start several tasks.
     */
    private class AuthObserver extends ContentObserver {
        public AuthObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            new QueryCursorTask().execute();
        }
    }


    /**
     * Uppercase only. PasswordClickListener validates characters against it and charToHex maps
     * through it.
     */
    String hexDigits = "0123456789ABCDEF";
    /**
     * Returns the character's position in hexDigits, so 'B' gives 11 and '7' gives 7. A character
     * that is not present gives -1, and -1 & 0xFF yields 0xFF.
     */
    public byte charToHex(char ch) {
        int index = hexDigits.indexOf(ch);
        return (byte) (index & 0xFF);
    }

    /**
     * Cancels any previous authentication task and creates a new one. It must be followed by
     * resetAuthTimer and a schedule call.
     */
    public void resetAuthTask(){
        if (authTask != null) authTask.cancel();
        authTask = new TimerTask() {
            @Override
            public void run() {
                if (!searchStopped) messageHandler.sendEmptyMessage(1);
            }
        };
    }

    /**
     * A cancelled Timer accepts no new tasks, so a fresh Timer is created; cancelling the old one
     * also ends its thread.
     */
    public void resetAuthTimer(){
        if (authTimer != null) authTimer.cancel();
        authTimer = new Timer();
    }
    /**
     * Cancels any previous search task and creates a new one that sends what=0 unless
     * searchStopped is set.
     */
    public void resetSearchTask(){
        if (searchTask != null) searchTask.cancel();
        searchTask = new TimerTask() {
            @Override
            public void run() {
                if (!searchStopped) messageHandler.sendEmptyMessage(0);
            }
        };
    }
    /**
     * A fresh Timer replaces the cancelled one for the same reason as resetAuthTimer.
     */
    public void resetSearchTimer(){
        if (scheduleTimer != null) scheduleTimer.cancel();
        scheduleTimer = new Timer();
    }



}
