/*
 * Tests the settings screen for a paired central of type "00" through the Steps helper, which
 * opens screens, stores settings and reads them back by column. The tests check that the screen
 * opens only while the central is connected, that each switch flips its stored column, that save
 * sends the stored fields and restore sends defaults as three bytes the central keeps, and that a
 * refusal and a missing answer raise their warnings. A new Steps is built before each test and
 * closed after it.
 */
package com.fennonex.immobilizer.activity;

import android.app.Activity;
import android.widget.TextView;

import com.fennonex.immobilizer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns.*;
import static com.fennonex.immobilizer.activity.Steps.string;
import static com.fennonex.immobilizer.activity.Steps.text;
import static com.fennonex.immobilizer.activity.Steps.warning;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The AM7000 settings screen, with a paired type "00" central. */
@RunWith(RobolectricTestRunner.class)
public class AmSettingsTest {

    private Steps steps;

    /**
     * JUnit makes a new instance per test, so each test gets a fresh Steps and simulated central.
     */
    @Before
    public void pair() throws Exception {
        steps = new Steps("AM7000BLE");
    }

    @After
    public void stopTimers() {
        steps.close();
    }

    @Test
    public void theSettingsOpenOnlyWithTheCentralConnectedAndShowWhatItHolds() throws Exception {
        // With no connection openSettings returns null and shows the not-connected alert, and no
        // settings value exists yet.
        assertNull(steps.openSettings());
        assertEquals(string(R.string.text_am7000ble_weather_not_connected),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertNull(steps.setting(lockTime));

        // Once the screen is open the settings row exists, and the labels show what the central
        // reported.
        Activity screen = steps.settings();
        assertEquals(Setting_Seven_thousand_Activity.class, screen.getClass());
        assertEquals("00", steps.setting(lockTime));
        assertEquals(string(R.string.text_same_as_j1), text(screen, R.id.lock_time_value_txt));
        assertEquals("0.5 Sec", text(screen, R.id.lock_unlock_time_value_txt));
        assertEquals(string(R.string.text_mode_b), text(screen, R.id.keyless_work_value_txt));
        // Switches show their state by the drawable id kept as the view's tag: _sel for on, _nomal
        // for off.
        assertEquals(R.drawable.btn_selector_turnon_sel, screen.findViewById(R.id.arm_disarm_with_chirp_switchbutton).getTag());
        assertEquals(R.drawable.btn_selector_turnon_nomal, screen.findViewById(R.id.automatic_door_switchbutton).getTag());
    }

    @Test
    public void eachSwitchChangesTheStoredValue() throws Exception {
        Activity screen = steps.settings();
        int[] switches = {R.id.arm_disarm_with_chirp_switchbutton, R.id.smart_immobilizer_switchbutton,
                R.id.automatic_door_switchbutton, R.id.anti_carjacking__switchbutton};
        String[] columns = {armDisarmChirp, smartImmobilizer, automaticDoorLock, antiCarjacking};
        // The columns array lines up with the switches array by index; each click moves its column
        // from "0" to "1" and the next click moves it back.
        for (int i = 0; i < switches.length; i++) {
            assertEquals("0", steps.setting(columns[i]));
            screen.findViewById(switches[i]).performClick();
            assertEquals(columns[i], "1", steps.setting(columns[i]));
            screen.findViewById(switches[i]).performClick();
            assertEquals(columns[i], "0", steps.setting(columns[i]));
        }
    }

    /** Save packs each stored field into the three bytes that the central keeps and answers. */
    @Test
    public void saveSendsTheStoredSettingsAndRestoreSendsTheDefaults() throws Exception {
        Activity screen = steps.settings();
        // Fields are stored as column and value pairs; the screen packs these values into the
        // three bytes checked after save.
        steps.store(lastDoorArming, "10", armingDelayTime, "0", armDisarmChirp, "1", unlockPulse, "1", lockTime, "01",
                lockUnlockTime, "0", emergencyOverride, "0", sirenType, "1", antiCarjackingMode, "10", automaticDoorLock, "0",
                smartImmobilizer, "1", autoReArm, "01", functionSelection, "1", antiCarjacking, "1", txUpgradeFeature, "0",
                keylessWorkMode, "1");
        screen.findViewById(R.id.save_parameter_txt).performClick();
        shadowMainLooper().idle();
        // The labels checked next are read from the stored values after the central answered the
        // save.
        byte[] saved = {(byte) 0x9A, 0x65, (byte) 0x85};
        assertArrayEquals(saved, steps.central.getSettings());
        assertEquals("15 Sec", text(screen, R.id.lock_time_value_txt));
        assertEquals(string(R.string.text_tow_pulse), text(screen, R.id.unlock_pulse_value_txt));
        assertEquals(string(R.string.text_on_without_lock_sunlue), text(screen, R.id.last_door_arming_value_txt));
        assertEquals(string(R.string.text_off), text(screen, R.id.auto_re_arm_value_txt));
        assertEquals(string(R.string.text_horn), text(screen, R.id.siren_type_value_txt));
        assertEquals(R.drawable.btn_selector_turnon_sel, screen.findViewById(R.id.anti_carjacking__switchbutton).getTag());

        screen.findViewById(R.id.restore_default_configuratioin_layout).performClick();
        // Answering No leaves the central holding the saved bytes; only Yes sends the restore.
        steps.tap(string(R.string.text_no));
        assertArrayEquals(saved, steps.central.getSettings());
        screen.findViewById(R.id.restore_default_configuratioin_layout).performClick();
        steps.tap(string(R.string.text_yes));
        // Restore leaves three zero bytes in the central, and the labels return to the values
        // shown on first opening.
        assertArrayEquals(new byte[3], steps.central.getSettings());
        assertEquals(string(R.string.text_same_as_j1), text(screen, R.id.lock_time_value_txt));
        assertEquals(string(R.string.text_siren), text(screen, R.id.siren_type_value_txt));
    }

    @Test
    public void aRefusalAndNoAnswerShowTheirWarnings() throws Exception {
        Activity screen = steps.settings();
        // refuse makes the simulated central turn the save down, so its settings stay at three
        // zero bytes.
        steps.central.refuse(true);
        screen.findViewById(R.id.anti_carjacking__switchbutton).performClick();
        screen.findViewById(R.id.save_parameter_txt).performClick();
        shadowMainLooper().idle();
        assertTrue(warning().contains(string(R.string.text_under_setting_mode)));
        assertArrayEquals(new byte[3], steps.central.getSettings());
        // The screen shows what the central answered, not what was sent.
        assertEquals("0", steps.setting(antiCarjacking));
        assertEquals(R.drawable.btn_selector_turnon_nomal, screen.findViewById(R.id.anti_carjacking__switchbutton).getTag());
        // The refusal warning hides by itself within two seconds of looper time.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertNull(warning());

        steps.central.goOutOfRange();
        shadowMainLooper().idle();
        screen.findViewById(R.id.save_parameter_txt).performClick();
        shadowMainLooper().idle();
        // Right after the save no warning shows yet; the timeout only fires later.
        assertNull(warning());
        // The timeout is waited out in real time rather than with idleFor, so the looper's fake
        // clock does not advance it; a little over five seconds is slept before idling for its
        // result.
        Thread.sleep(5300);
        shadowMainLooper().idle();
        assertTrue(warning().contains(string(R.string.msg_send_timeout)));
    }
}
