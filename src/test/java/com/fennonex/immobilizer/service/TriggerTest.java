package com.fennonex.immobilizer.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.fennonex.headsup.OverlayServiceCommon;
import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.activity.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {

    private static final String[] COLUMNS = {"doortrigger", "acc", "hood", "trunk", "Sensor_full_trigger",
            "sensor_warn_away", "poweroff", "tilttrigger", "ignition", "zone2", "brakedetected"};

    /** PROTOCOL.md: code, column, broadcast (after com.fennonex.immobilizer.); codes 00 and 0c mean nothing. */
    private static final String[][] TABLE = {
            {"01", "doortrigger", "door.trigger"},
            {"02", "acc", "acc.trigger"},
            {"03", "hood", "hood.trigger"},
            {"04", "trunk", "trunk.trigger"},
            {"05", "Sensor_full_trigger", "Sensor_full.trigger"},
            {"06", "sensor_warn_away", "Sensor_warn_away.trigger"},
            {"07", "poweroff", "poweroff.trigger"},
            {"08", "tilttrigger", null},
            {"09", "ignition", null},
            {"0a", "zone2", null},
            {"0b", "brakedetected", null},
            {"00", null, null},
            {"0c", null, null},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void eachCodeSetsItsColumnSendsItsBroadcastAndStartsTheOverlay() throws Exception {
        LocalService local = Host.setUp();
        SimulatedCentral central = new SimulatedCentral("AM7000BLE", "C0:FF:EE:00:00:01", "123456");
        Steps.pair(central, "00", "123456");
        central.comeInRange();
        local.startScan();
        shadowMainLooper().idle();
        IntentFilter filter = new IntentFilter();
        for (String[] row : TABLE) {
            if (row[2] != null) filter.addAction("com.fennonex.immobilizer." + row[2]);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        int rows = 0;
        for (String[] row : TABLE) {
            heard.clear();
            central.trigger(Integer.parseInt(row[0], 16));
            shadowMainLooper().idle();
            Cursor cursor = app.getContentResolver().query(HistoryTriggerStatusColumns.contentUri, null, null, null, "_id DESC");
            assertEquals(row[0], row[1] == null ? rows : ++rows, cursor.getCount());
            Intent overlay = shadowOf(app).getNextStartedService();
            if (row[1] == null) {
                assertNull(row[0], overlay);
            } else {
                assertEquals(OverlayServiceCommon.class.getName(), overlay.getComponent().getClassName());
                cursor.moveToFirst();
                assertEquals(central.getAddress(), cursor.getString(cursor.getColumnIndex(HistoryTriggerStatusColumns.bleClientAddress)));
                assertTrue(cursor.getString(cursor.getColumnIndex("creattime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
                for (String column : COLUMNS) {
                    assertEquals(row[0] + " " + column, column.equals(row[1]) ? 1 : 0, cursor.getInt(cursor.getColumnIndex(column)));
                }
            }
            cursor.close();
            assertEquals(row[0], row[2] == null ? new ArrayList<String>() : Collections.singletonList("com.fennonex.immobilizer." + row[2]), heard);
        }
    }
}
