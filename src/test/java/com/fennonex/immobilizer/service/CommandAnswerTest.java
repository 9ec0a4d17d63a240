package com.fennonex.immobilizer.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.fennonex.headsup.database.ProviderContract.BleMcvInformationColumns;
import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.activity.Steps;
import com.fennonex.immobilizer.util.CommandCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.fennonex.immobilizer.activity.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * LocalService turns the answers of a paired central to the control pages' commands into the
 * central.receive result, and the status answer into the ble_mcv_information row first.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandAnswerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private String address;

    @Test
    public void eachAnswerIsAResultAndTheStatusIsStoredBeforeIt() throws Exception {
        LocalService service = Host.setUp();
        SimulatedCentral central = new SimulatedCentral("AM7000BLE", "C0:FF:EE:00:00:06", "123456");
        address = central.getAddress();
        Steps.pair(central, "00", "123456");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("operation_result") + " " + status());
            }
        }, new IntentFilter("com.fennonex.immobilizer.central.receive"));
        central.comeInRange();
        service.startScan();
        shadowMainLooper().idle();
        // Arm mode, anti-carjacking, immobilization, lock, valet.
        assertEquals("Success none", answer(0x01));
        assertEquals("Success 10110", answer(0x13));
        answer(0x02);
        answer(0x09);
        assertEquals("Success 10110", answer(0x0a));
        assertEquals("Success 01101", answer(0x13));
        answer(0x0a);
        assertEquals("Success 01100", answer(0x13));
        central.refuse(true);
        assertEquals("failure 01100", answer(0x01));
        assertEquals(1, count(BleMcvInformationColumns.contentUri, null));
    }

    /** Queues a command as the control pages do and returns its result, once it came. */
    private String answer(int command) {
        byte[] frame = {0x0C, 0x15, 0x16, (byte) command, 0, 0, 0x0D, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        CommandCodec.prepare(frame);
        ContentValues values = new ContentValues();
        values.put(CentralCommandColumns.bleClientAddress, address);
        values.put(CentralCommandColumns.sendCommand, String.format("%02x", command));
        values.put(CentralCommandColumns.isSendStatus, 0);
        values.put(CentralCommandColumns.commandMessage, CommandCodec.encode(frame));
        int before = results.size();
        app.getContentResolver().insert(CentralCommandColumns.contentUri, values);
        shadowMainLooper().idle();
        assertEquals(before + 1, results.size());
        return results.get(before);
    }

    /** The stored status of the central as five digits, or none. */
    private String status() {
        Cursor cursor = app.getContentResolver().query(BleMcvInformationColumns.contentUri, null,
                BleMcvInformationColumns.bleClientAddress + "=?", new String[] {address}, null);
        try {
            if (!cursor.moveToNext()) return "none";
            String digits = "";
            for (String column : new String[] {BleMcvInformationColumns.armMode, BleMcvInformationColumns.antiCarjacking,
                    BleMcvInformationColumns.immobilization, BleMcvInformationColumns.lock, BleMcvInformationColumns.valetMode}) {
                digits += cursor.getString(cursor.getColumnIndex(column));
            }
            return digits;
        } finally {
            cursor.close();
        }
    }
}
