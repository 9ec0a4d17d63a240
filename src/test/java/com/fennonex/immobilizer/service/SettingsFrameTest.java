package com.fennonex.immobilizer.service;

import android.database.Cursor;

import com.fennonex.immobilizer.activity.Steps;
import com.fennonex.immobilizer.util.CommandCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** LocalService turns the central's settings (0x74) into the function_setup row that the settings screens read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFrameTest {

    @Test
    public void eachAnswerBecomesTheRowInTheScreensForm() throws Exception {
        Steps steps = new Steps("AM7000BLE");
        try {
            steps.connect();
            // Three bytes, high bit first: 10 1 1 0 10 1 | 0 1 00 1 0 10 | 1 (0010 unused) 0 1 1.
            answer(steps, 0xB5, 0x4A, 0x93);
            String[] columns = {lastDoorArming, armingDelayTime, armDisarmChirp, unlockPulse, lockTime, lockUnlockTime,
                    emergencyOverride, sirenType, antiCarjackingMode, automaticDoorLock, smartImmobilizer, autoReArm,
                    functionSelection, antiCarjacking, txUpgradeFeature, keylessWorkMode};
            String[] bits = {"10", "1", "1", "0", "10", "1", "0", "1", "00", "1", "0", "10", "1", "0", "1", "1"};
            for (int i = 0; i < columns.length; i++) assertEquals(columns[i], bits[i], steps.setting(columns[i]));

            // Seven bytes, one field each, as two lowercase hex digits; the same row is updated.
            answer(steps, 0x01, 0x1F, 0xA0, 0x0B, 0x02, 0x10, 0x00);
            String[] fields = {armDisarmChirp, armingDelayTime, antiCarjacking, antiCarjackingMode, sirenType, immobilizationWaitTime, defaultSet};
            String[] hex = {"01", "1f", "a0", "0b", "02", "10", "00"};
            for (int i = 0; i < fields.length; i++) assertEquals(fields[i], hex[i], steps.setting(fields[i]));
            Cursor rows = steps.app.getContentResolver().query(contentUri, null, null, null, null);
            assertEquals(1, rows.getCount());
            rows.close();
        } finally {
            steps.close();
        }
    }

    /** The central sends a 0x74 frame with this data. */
    private static void answer(Steps steps, int... data) {
        byte[] frame = new byte[16];
        frame[0] = 0x0C;
        frame[1] = 0x16;
        frame[2] = 0x15;
        frame[3] = 0x74;
        frame[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) frame[5 + i] = (byte) data[i];
        CommandCodec.prepare(frame);
        frame[6 + data.length] = 0x0D;
        steps.central.sendFrame(frame);
        shadowMainLooper().idle();
    }
}
