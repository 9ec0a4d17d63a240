/*
 * Shows the control buttons for a paired device and turns each button press into a queued command.
 * A press builds a 16-byte frame, encodes it with CommandCodec and stores it as an unsent row in
 * the central command content provider table. It then shows a progress dialog and arms a repeating
 * 5-second timeout. Replies arrive as local broadcasts; CommandResultReceiver cancels the timeout
 * and passes the outcome to the handler. The handler also runs the connection check through
 * ConnectionCheckTask and enables or greys the buttons. onCreateView must run first because it
 * sets the context that every other step uses, and the receiver is registered only between
 * onResume and onPause.
 */
package com.fennonex.immobilizer.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.Location_Activity;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.progressdialog.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class SN_Tow_Seven_Zeno_Fragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView. onDestroyView clears it only while it still points at this fragment, so
     * destroying an older view never erases a newer fragment's reference.
     */
    public static SN_Tow_Seven_Zeno_Fragment instance;
    private ImageButton anticarjackButton;
    private ImageButton emergencyOverrideButton;
    private ImageButton requestButton;
    private ImageButton panicButton;
    private ImageButton valetButton;
    private LayoutInflater layoutInflater;
    private Button bluetoothButton;
    private int tapSoundId;
    private int alertSoundId;
    private LoadingDialog progressDialog = null;
    private SimpleStyleDialog warningDialog = null;
    private View rootView = null;
    private SoundPool soundPool = null;
    /**
     * Reset to false when a command is queued and set to true when a reply or a timeout is
     * handled. The timeout task reads it so it posts nothing once the command is settled.
     */
    private boolean responseReceived = false;
    /**
     * Gate for showWarning: it is non-empty while a warning is on screen, and the 2-second reset
     * in showWarning clears it.
     */
    private String lastWarningMessage = null;
    /**
     * The hosting activity, captured in onCreateView. Queries, receiver registration, dialogs and
     * resources all go through it, so none of them may run before onCreateView.
     */
    private Context context = null;
    private CommandResultReceiver resultReceiver = new CommandResultReceiver();
    private Timer timeoutTimer = null;
    private TimerTask timeoutTask = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment. Work
     * from the Timer thread and from ConnectionCheckTask's background thread therefore reaches the
     * views only through these messages. The codes are 0 for a command result, 1 for a timeout, 2
     * to start a connection check and 3 for the connection state.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Forwarded by CommandResultReceiver. Only the exact string "failure" raises a
                // warning; any other value, or a missing extra, is ignored. isAdded() guards
                // getResources(), which throws once the fragment is detached.
                case 0:
                    String operationResult = msg.getData().getString(
                            "operation_result");

                    if (!TextUtils.isEmpty(operationResult) && isAdded()) {
                        if (operationResult.equals("failure")) {
                            showWarning(getResources()
                                    .getString(R.string.text_event_operation_result));
                        }
                    }
                    break;
                // Posted by the timeout task. It repeats the receiver's cleanup: it dismisses the
                // progress dialog and marks the command as settled so later ticks post nothing. It
                // also cancels both the task and the timer, which stops the 5-second repeat.
                case 1:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    responseReceived = true;

                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    // The cleanup above runs even when the fragment is detached, so the timer
                    // always stops; only the warning is skipped.
                    if (!isAdded()) {
                        return;
                    }
                    showWarning(getResources().getString(R.string.msg_send_timeout));
                    break;
                // The provider query runs off this thread in ConnectionCheckTask, which answers
                // with a code 3 message.
                case 2:
                    new ConnectionCheckTask().execute();
                    break;
                case 3:
                    // A bundle without the key counts as disconnected.
                    boolean isConnected = msg.getData().getBoolean("connected", false);

                    if (isConnected && isAdded()) {
                        anticarjackButton.setEnabled(true);
                        panicButton.setEnabled(true);
                        valetButton.setEnabled(true);
                        emergencyOverrideButton.setEnabled(true);
                        // An empty language code, or one containing "es", selects the _spain
                        // images. For example "en" gives the plain set and "es" gives the _spain
                        // set, matching the layout choice in onCreateView.
                        String language = context.getResources().getConfiguration().locale.getLanguage();
                        if (!TextUtils.isEmpty(language) && !language.contains("es")) {
                            panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic));
                            anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack));
                            valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet));
                            emergencyOverrideButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr));
                            requestButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_request));
                        } else {
                            panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic_spain));
                            anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack_spain));
                            valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet_spain));
                            emergencyOverrideButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr_spain));
                            requestButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_request_spain));
                        }
                        // The bluetooth button gets no click listener in initViews, so only its
                        // background reflects the state.
                        bluetoothButton.setBackgroundResource(R.drawable.b_image_bluetooth_logo);
                    } else {
                        // The buttons are disabled before the isAdded() check below, so they stay
                        // disabled even when that check ends the handler early. The request button
                        // is never disabled, in either branch.
                        anticarjackButton.setEnabled(false);
                        panicButton.setEnabled(false);
                        valetButton.setEnabled(false);
                        emergencyOverrideButton.setEnabled(false);
                        if (!isAdded()) {
                            return;
                        }
                        String language = context.getResources().getConfiguration().locale.getLanguage();
                        if (!TextUtils.isEmpty(language) && !language.contains("es")) {
                            panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic_black));
                            anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack_black));
                            valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet_black));
                            emergencyOverrideButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr_black));
                        } else {
                            panicButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_panic_black_spain));
                            anticarjackButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_anticarjack_black_spain));
                            valetButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_valet_black_spain));
                            emergencyOverrideButton.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_image_emergency_overr_black_spain));
                            requestButton.setImageDrawable(context.getResources().getDrawable(R.drawable.b_image_request_black_spain));
                        }
                        bluetoothButton.setBackgroundResource(R.drawable.b_image_bluetooth_logo_black);
                    }
                    break;
            }
        }
    };

    /**
     * Creates the shared progress dialog once; every command press reuses it. It needs context, so
     * it runs after context is set in onCreateView.
     */
    private void initData() {
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        progressDialog = LoadingDialog.createDialog(context,
                getResources().getString(R.string.text_dialog_prgress), false,
                null);

        // The pool plays at most 3 streams at once on the music stream. load() returns the sound
        // IDs at once while decoding continues in the background.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        tapSoundId = soundPool.load(context, R.raw.tap, 1);
        alertSoundId = soundPool.load(context, R.raw.alert, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause().
        registerResultReceiver();
        // Rechecks the connection every time onResume() runs, in addition to the check started from
        // onCreateView.
        handler.sendEmptyMessage(2);
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process arrive. The
     * first action carries command replies, and the other two trigger a connection recheck.
     */
    public void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennonex.immobilizer.central.receive");
        filter.addAction("com.fennonex.immobilizer.connectnotble");
        filter.addAction("com.fennonex.immobilizer.central.connected");
        LocalBroadcastManager.getInstance(context).registerReceiver(
                resultReceiver, filter);
    }

    /**
     * Needs rootView to be inflated first. Both layouts chosen in onCreateView must contain every
     * one of these ids, or setOnClickListener throws on a null view.
     */
    public void initViews() {
        anticarjackButton = (ImageButton) rootView
                .findViewById(R.id.imageButton_anticarjack);
        emergencyOverrideButton = (ImageButton) rootView
                .findViewById(R.id.imageButton_emergency_overr);
        requestButton = (ImageButton) rootView
                .findViewById(R.id.imageButton_request);
        panicButton = (ImageButton) rootView.findViewById(R.id.imageButton_panic);
        valetButton = (ImageButton) rootView.findViewById(R.id.imageButton_valet);
        bluetoothButton = (Button) rootView
                .findViewById(R.id.bluetooth_btn);
        anticarjackButton.setOnClickListener(this);
        emergencyOverrideButton.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        panicButton.setOnClickListener(this);
        valetButton.setOnClickListener(this);
    }

    /**
     * A TimerTask can be scheduled only once, so each command gets a fresh one. The previous task
     * is cancelled so it cannot still fire on an old timer.
     */
    public void createTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so it only posts code 1 instead of touching the
                // dialog or views.
                if (!responseReceived) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
    }

    /**
     * A cancelled Timer rejects new schedules with IllegalStateException, so a new one is made per
     * command. Cancelling the old one ends its background thread.
     */
    public void createTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
    }

    /**
     * Shows at most one warning at a time. While lastWarningMessage is non-empty, further warnings
     * are dropped without a trace. A null or empty message never engages the gate, because the
     * check uses TextUtils.isEmpty.
     */
    public void showWarning(String message) {
        if (!TextUtils.isEmpty(lastWarningMessage)) {
            return;
        }
        if (isAdded()) {
            lastWarningMessage = message;
            warningDialog = new SimpleStyleDialog(context)
                    .title(getResources().getString(R.string.txt_Warning))
                    .message(lastWarningMessage)
                    .positive(getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                        @Override
                        public void onClick(SimpleStyleDialog dialog) {
                            dialog.dismiss();
                        }
                    });

            warningDialog.show();
            // The dialog closes itself and the gate reopens 2 seconds after it is shown. Pressing
            // Yes earlier closes the dialog but leaves the gate shut until this runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastWarningMessage = null;
                    warningDialog.dismiss();
                }
            }, 2000);
        }

    }

    /**
     * Upserts one pending command, keyed on the send code together with the stored central
     * address. isSendStatus 0 marks the row as unsent. The address comes from the "immobilizer"
     * preferences and defaults to "" when none is saved. For example, pressing panic twice for the
     * same central inserts a row with send code "08" the first time and updates that same row the
     * second time. So each central keeps at most one row per send code.
     */
    public void saveCommand(byte[] commandMessage, String sendCommand,
                              String receiveCommand, String sourceAddress, String targetAddress, int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "immobilizer", Context.MODE_PRIVATE);

        String bleClientAddress = sharedPreferences.getString(
                "central_address", "");
        ContentValues values = new ContentValues();
        values.put(CentralCommandColumns.sendCommand, sendCommand);
        values.put(CentralCommandColumns.receiveCommand, receiveCommand);
        values.put(CentralCommandColumns.isSendStatus, 0);
        values.put(CentralCommandColumns.type, type);
        values.put(CentralCommandColumns.targetAddress, targetAddress);
        values.put(CentralCommandColumns.sourceAddress, sourceAddress);
        values.put(CentralCommandColumns.bleClientAddress, bleClientAddress);

        // When commandMessage is null the column is left out. An update then keeps the frame
        // already stored in that row.
        if (commandMessage != null) {
            values.put(CentralCommandColumns.commandMessage, commandMessage);
        }

        Cursor cursor = null;

        try {
            ContentResolver contentResovler = context.getContentResolver();

            String where = CentralCommandColumns.sendCommand + "=? and "
                    + CentralCommandColumns.bleClientAddress + "=?";

            String[] whereValues = new String[]{
                    sendCommand, bleClientAddress
            };

            cursor = contentResovler.query(CentralCommandColumns.contentUri,
                    null, where, whereValues, null);

            // A null cursor, which a provider gives when it cannot answer, falls through to the
            // update branch rather than the insert.
            if (cursor != null && cursor.getCount() == 0) {
                context.getContentResolver().insert(
                        CentralCommandColumns.contentUri, values);
            } else {
                // The update matches the same row as the query: this send code of this central.
                context.getContentResolver().update(
                        CentralCommandColumns.contentUri, values,
                        where, whereValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * context must be assigned before anything else here, because initData, initViews and the
     * language check all depend on it. Inflating with a null parent means the root element's
     * layout parameters are not resolved against container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (!TextUtils.isEmpty(language) && language.contains("es")) {
            rootView = inflater.inflate(
                    R.layout.activity_control_big_sn_2800_spain,
                    null);
        } else {
            rootView = inflater.inflate(
                    R.layout.activity_control_big,
                    null);
        }
        instance = this;
        initData();
        initViews();
        // Starts the first connection check. The command buttons keep their layout state until the
        // code 3 reply arrives.
        handler.sendEmptyMessage(2);
        return rootView;
    }

    /**
     * The key is fetched on every click, and its bytes 7 and 8, plus byte 0 for emergency
     * override, are copied into the frame. So getKey() must return at least 9 bytes.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        byte[] commandCodeBytes = CommandCodec
                .getKey();
        int id = v.getId();
        // device commands are only sent while an authorized client is connected
        if (id != R.id.control_arm && id != R.id.control_disarm && id != R.id.control_trunk_release
                && id != R.id.imageButton_anticarjack && id != R.id.imageButton_emergency_overr
                && id != R.id.imageButton_panic && id != R.id.control_silent_arm && id != R.id.control_status_query
                && id != R.id.control_silent_disarm && id != R.id.imageButton_valet || isClientConnected()) {
            // Read once per click and captured by the valet callback. It is not read again when
            // Yes is pressed.
            String clientType = queryConnectedClientType();
            switch (id) {
                // Waits for confirmation; the frame is built and saved only when Yes is pressed.
                // Pressing No leaves nothing queued and shows no progress dialog.
                case R.id.imageButton_anticarjack:

                    if (isAdded()) {
                        new SimpleStyleDialog(context).title(getResources()
                                .getString(R.string.txt_Warning))
                                .message(getResources().getString(R.string.txt_weather_send_command))

                                .positive(getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                                    @Override
                                    public void onClick(SimpleStyleDialog dialog) {
                                        dialog.dismiss();
                                        // Every frame in this method shares bytes 0–2 and 6. Bytes
                                        // 3 and 5 change per command, bytes 7–13 are zero except
                                        // for emergency override, and bytes 14–15 copy key bytes 7
                                        // and 8.
                                        byte[] resultBytes = new byte[16];
                                        resultBytes[0] = 0x0c;
                                        resultBytes[1] = 0x15;
                                        resultBytes[2] = 0x16;
                                        resultBytes[3] = 0x09;
                                        resultBytes[4] = 0x00;
                                        resultBytes[5] = 0x34;
                                        resultBytes[6] = 0x0d;
                                        resultBytes[7] = 0x00;
                                        resultBytes[8] = 0x00;
                                        resultBytes[9] = 0x00;
                                        resultBytes[10] = 0x00;
                                        resultBytes[11] = 0x00;
                                        resultBytes[12] = 0x00;
                                        resultBytes[13] = 0x00;
                                        resultBytes[14] = commandCodeBytes[7];
                                        resultBytes[15] = commandCodeBytes[8];
                                        resultBytes = CommandCodec
                                                .encode(resultBytes);
                                        // Each send code is byte 3 written as two hex digits. Here
                                        // 0x09 gives "09"; likewise 0x3d gives "3d", 8 gives "08"
                                        // and 0x0a gives "0a".
                                        saveCommand(resultBytes, "09", "1f",
                                                "15", "16", 0);
                                        // Reset before the task is created so the new task starts
                                        // from false. The timer first checks at 5 seconds and then
                                        // every 5 seconds until a reply or a timeout cancels it.
                                        responseReceived = false;
                                        progressDialog.show();
                                        createTimeoutTask();
                                        createTimeoutTimer();
                                        timeoutTimer.schedule(timeoutTask, 5 * 1000, 5 * 1000);
                                    }
                                })
                                .negative(getResources().getString(R.string.text_no),
                                        new SimpleStyleDialog.Callback() {
                                            @Override
                                            public void onClick(SimpleStyleDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }

                    // Returns so the shared tail after the switch does not schedule a second
                    // timeout. This path arms its own timeout inside the Yes callback.
                    return;
                // Needs no device connection; it only opens Location_Activity.
                case R.id.imageButton_request:
                    intent.setClass(context, Location_Activity.class);
                    startActivity(intent);
                    return;
                // Sent at once with no confirmation. It is the only frame that puts a key byte,
                // key byte 0, at index 7. break leads to the shared timeout tail.
                case R.id.imageButton_emergency_overr:

                    byte[] resultBytes = new byte[16];
                    resultBytes[0] = 0x0c;
                    resultBytes[1] = 0x15;
                    resultBytes[2] = 0x16;
                    resultBytes[3] = 0x3d;
                    resultBytes[4] = 0x00;
                    resultBytes[5] = 0x68;
                    resultBytes[6] = 0x0d;
                    resultBytes[7] = commandCodeBytes[0];
                    resultBytes[8] = 0x00;
                    resultBytes[9] = 0x00;
                    resultBytes[10] = 0x00;
                    resultBytes[11] = 0x00;
                    resultBytes[12] = 0x00;
                    resultBytes[13] = 0x00;
                    resultBytes[14] = commandCodeBytes[7];
                    resultBytes[15] = commandCodeBytes[8];
                    resultBytes = CommandCodec
                            .encode(resultBytes);
                    // The send and receive codes are the same here, unlike the other commands.
                    saveCommand(resultBytes, "3d",
                            "3d", "15", "16", 0);
                    break;

                case R.id.imageButton_panic:

                    resultBytes = new byte[16];
                    resultBytes[0] = 0x0c;
                    resultBytes[1] = 0x15;
                    resultBytes[2] = 0x16;
                    resultBytes[3] = 8;
                    resultBytes[4] = 0x00;
                    resultBytes[5] = 0x33;
                    resultBytes[6] = 0x0d;
                    resultBytes[7] = 0x00;
                    resultBytes[8] = 0x00;
                    resultBytes[9] = 0x00;
                    resultBytes[10] = 0x00;
                    resultBytes[11] = 0x00;
                    resultBytes[12] = 0x00;
                    resultBytes[13] = 0x00;
                    resultBytes[14] = commandCodeBytes[7];
                    resultBytes[15] = commandCodeBytes[8];
                    resultBytes = CommandCodec
                            .encode(resultBytes);
                    saveCommand(resultBytes, "08", "05",
                            "15", "16", 0);
                    break;


                // Confirmed like anticarjack. The timeout is armed only after Yes, inside the
                // callback.
                case R.id.imageButton_valet:

                    if (isAdded()) {
                        new SimpleStyleDialog(context).title(getResources()
                                .getString(R.string.txt_Warning))
                                .message(getResources().getString(R.string.txt_weather_send_command))

                                .positive(getResources().getString(R.string.text_yes), new SimpleStyleDialog.Callback() {
                                    @Override
                                    public void onClick(SimpleStyleDialog dialog) {
                                        dialog.dismiss();
                                        if (!TextUtils.isEmpty(clientType)
                                                && clientType.equals("01")) {
                                            byte[] resultBytes = new byte[16];
                                            resultBytes[0] = 0x0c;
                                            resultBytes[1] = 0x15;
                                            resultBytes[2] = 0x16;
                                            resultBytes[3] = 0x0a;
                                            resultBytes[4] = 0x00;
                                            resultBytes[5] = 0x35;
                                            resultBytes[6] = 0x0d;
                                            resultBytes[7] = 0x00;
                                            resultBytes[8] = 0x00;
                                            resultBytes[9] = 0x00;
                                            resultBytes[10] = 0x00;
                                            resultBytes[11] = 0x00;
                                            resultBytes[12] = 0x00;
                                            resultBytes[13] = 0x00;
                                            resultBytes[14] = commandCodeBytes[7];
                                            resultBytes[15] = commandCodeBytes[8];
                                            resultBytes = CommandCodec
                                                    .encode(resultBytes);
                                            saveCommand(resultBytes, "0a", "0c",
                                                    "15", "16", 0);
                                        } else {
                                            byte[] resultBytes = new byte[16];
                                            resultBytes[0] = 0x0c;
                                            resultBytes[1] = 0x15;
                                            resultBytes[2] = 0x16;
                                            resultBytes[3] = 0x0a;
                                            resultBytes[4] = 0x00;
                                            resultBytes[5] = 0x35;
                                            resultBytes[6] = 0x0d;
                                            resultBytes[7] = 0x00;
                                            resultBytes[8] = 0x00;
                                            resultBytes[9] = 0x00;
                                            resultBytes[10] = 0x00;
                                            resultBytes[11] = 0x00;
                                            resultBytes[12] = 0x00;
                                            resultBytes[13] = 0x00;
                                            resultBytes[14] = commandCodeBytes[7];
                                            resultBytes[15] = commandCodeBytes[8];
                                            resultBytes = CommandCodec
                                                    .encode(resultBytes);
                                            saveCommand(resultBytes, "0a", "0c",
                                                    "15", "16", 0);
                                        }

                                        responseReceived = false;
                                        progressDialog.show();
                                        createTimeoutTask();
                                        createTimeoutTimer();
                                        timeoutTimer.schedule(timeoutTask, 5 * 1000, 5 * 1000);
                                    }
                                })
                                .negative(getResources().getString(R.string.text_no),
                                        new SimpleStyleDialog.Callback() {
                                            @Override
                                            public void onClick(SimpleStyleDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }

                    return;
                // Any other id, including the listed control_* ids, does nothing. This fragment
                // registers clicks only on its five image buttons.
                default:
                    return;
            }
            // Shared tail for emergency override and panic, the two commands sent without
            // confirmation.
            responseReceived = false;
            progressDialog.show();
            createTimeoutTask();
            createTimeoutTimer();
            timeoutTimer.schedule(timeoutTask, 5 * 1000, 5 * 1000);
            return;
        }
        // Reached only for a listed command id while no client is both connected and authorized.
        // The text is a fixed English string, not a resource, and it is dropped if another warning
        // is showing.
        showWarning("Equipment is not connected !");
    }

    /**
     * Returns the istype of the first client row that is both authorized and connected. The loop
     * reads just that first row before its break. The result is null when there is no such row or
     * the cursor is null.
     */
    public String queryConnectedClientType() {
        String isType = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BleClientsColumns.contentUri,
                    null,
                    "isauth=? and isconnected=?",
                    new String[]{
                            "1", "1"
                    }, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    isType = cursor.getString(cursor
                            .getColumnIndex("istype"));
                    break;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isType;
    }

    /**
     * Releases the pool made in initData. A recreated view runs onCreateView again and so gets a
     * new pool.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        soundPool.release();
        if (instance == this) instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume().
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                resultReceiver);

    }

    /**
     * Uses the same filter as queryConnectedClientType with the terms swapped. It is true when at
     * least one row matches and false when none does or the cursor is null.
     */
    public boolean isClientConnected() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BleClientsColumns.contentUri,
                    null,
                    "isconnected=? and isauth=?",
                    new String[]{
                            "1", "1"
                    }, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the dialog and timer work here needs
     * no handler. Result display still goes through message 0.
     */
    private class CommandResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.fennonex.immobilizer.central.receive")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Marks the command as settled, so if the timeout task runs again it posts
                // nothing.
                responseReceived = true;

                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                String operationResult = intent
                        .getStringExtra("operation_result");

                // The outcome goes through the handler so that the isAdded() check and the warning
                // logic live in one place, case 0.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("operation_result", operationResult);
                msg.what = 0;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            // Both connection actions only start a recheck; their extras are not read.
            if (
                    action.equals("com.fennonex.immobilizer.connectnotble")
                            || action.equals("com.fennonex.immobilizer.central.connected")
                    ) {
                handler.sendEmptyMessage(2);
            }
        }

    }

    /**
     * Runs doInBackground on a worker thread and reports only through code 3 messages, never
     * touching views. A client counts as connected when a row has the stored central address and
     * isconnected 1, whether or not it is authorized. onClick instead requires both connected and
     * authorized, so the buttons can be enabled while a press still warns.
     */
    private class ConnectionCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "immobilizer", Context.MODE_PRIVATE);

            sharedPreferences.edit();
            String centralAddress = sharedPreferences.getString(
                    "central_address", "");
            // With no stored central address, the task reports disconnected without querying the
            // provider.
            if (!TextUtils.isEmpty(centralAddress)) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(
                            BleClientsColumns.contentUri,
                            null,
                            "address=? and isconnected=?",
                            new String[]{
                                    centralAddress, "1"
                            }, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        Message msg = new Message();
                        msg.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("connected", true);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("connected", false);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                } finally {

                    if (cursor != null) {
                        cursor.close();
                    }

                }
            } else {
                Message msg = new Message();
                msg.what = 3;
                Bundle bundle = new Bundle();
                bundle.putBoolean("connected", false);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            return null;
        }
    }

}
