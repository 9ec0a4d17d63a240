/*
 * Drives the settings screen through Steps: it opens the screen from the main screen's settings
 * tab, flips its switches, and saves and restores. It then checks both the function_setup row that
 * the screen writes and the seven bytes that the SimulatedCentral ends up holding. Each test
 * builds a fresh Steps in pair, and stopTimers cancels the timers of every screen opened, since
 * they run on threads of their own. The main looper is idled after each action so that what the
 * screens queued has run before the asserts.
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

/** The SN2800 settings screen, with a paired type "01" central. */
@RunWith(RobolectricTestRunner.class)
public class SnSettingsTest {

    /**
     * The bytes the central holds before any save and after a restore, in the field order of the
     * store call in the save test; a first byte of 1 reads back as "01" in armDisarmChirp.
     */
    private static final byte[] DEFAULTS = {1, 0, 0, 0, 0, 0, 1};
    private Steps steps;

    @Before
    public void pair() throws Exception {
        // Pairs the central and opens the main screen but doesn't connect; tests that need the
        // link call settings(), which connects first.
        steps = new Steps("SN2800BLE");
    }

    @After
    public void stopTimers() {
        steps.close();
    }

    @Test
    public void theSettingsOpenOnlyWithTheCentralConnectedAndShowWhatItHolds() throws Exception {
        // Without a connection the settings row starts no screen, so openSettings returns null and
        // a dialog says the central isn't connected.
        assertNull(steps.openSettings());
        assertEquals(string(R.string.text_sn2800_weather_not_connected),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_message)).getText().toString());
        // No function_setup row exists before the screen has loaded, so setting gives null.
        assertNull(steps.setting(armDisarmChirp));

        Activity screen = steps.settings();
        assertEquals(Setting_Two_thousand_eight_Activity.class, screen.getClass());
        // Once the screen has loaded, the row holds the central's values; chirp "01" shows as the
        // on drawable, which the switch keeps as its tag.
        assertEquals("01", steps.setting(armDisarmChirp));
        assertEquals(R.drawable.btn_selector_turnon_sel, screen.findViewById(R.id.arm_disarm_with_chirp_switchbutton).getTag());
        assertEquals("3 Sec", text(screen, R.id.arming_delay_value_txt));
        assertEquals(string(R.string.text_mode_c), text(screen, R.id.anti_carjacking_mode_value_txt));
        assertEquals("30 Sec", text(screen, R.id.immobilization_delay_time_value_txt));
    }

    @Test
    public void eachSwitchChangesTheStoredValue() throws Exception {
        Activity screen = steps.settings();
        int[] switches = {R.id.arm_disarm_with_chirp_switchbutton, R.id.anti_car_jacking_enable_switchbutton};
        String[] columns = {armDisarmChirp, antiCarjacking};
        // For each switch, the value before the first click and the value after it; the second
        // click must bring back the first, so each switch toggles both ways.
        String[][] values = {{"01", "00"}, {"00", "01"}};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(values[i][0], steps.setting(columns[i]));
            screen.findViewById(switches[i]).performClick();
            assertEquals(columns[i], values[i][1], steps.setting(columns[i]));
            screen.findViewById(switches[i]).performClick();
            assertEquals(columns[i], values[i][0], steps.setting(columns[i]));
        }
        // After the link drops, a click only warns and the stored antiCarjacking stays "00".
        steps.central.goOutOfRange();
        shadowMainLooper().idle();
        screen.findViewById(R.id.anti_car_jacking_enable_switchbutton).performClick();
        assertTrue(warning().contains(string(R.string.text_device_is_not_disconnected)));
        assertEquals("00", steps.setting(antiCarjacking));
    }

    /** Save sends the seven stored fields, in order, which the central keeps and answers. */
    @Test
    public void saveSendsTheStoredSettingsAndRestoreSendsTheDefaults() throws Exception {
        Activity screen = steps.settings();
        // Writes the row directly, as the sub-screens would, so that Save sends these values
        // rather than the defaults.
        steps.store(armDisarmChirp, "00", armingDelayTime, "01", antiCarjacking, "01", antiCarjackingMode, "02",
                sirenType, "01", immobilizationWaitTime, "02", defaultSet, "00");
        screen.findViewById(R.id.save_parameter_txt).performClick();
        shadowMainLooper().idle();
        // The stored strings as bytes in the order of the store call, so antiCarjackingMode "02"
        // becomes 2.
        byte[] saved = {0, 1, 1, 2, 1, 2, 0};
        assertArrayEquals(saved, steps.central.getSettings());
        // The screen redraws from the central's answer: arming delay 1 reads "30 Sec", mode 2 mode
        // A, siren 1 the horn, immobilization 2 "180 Sec", and chirp 0 the off drawable.
        assertEquals("30 Sec", text(screen, R.id.arming_delay_value_txt));
        assertEquals(string(R.string.text_mode_a), text(screen, R.id.anti_carjacking_mode_value_txt));
        assertEquals(string(R.string.text_horn), text(screen, R.id.siren_type_value_txt));
        assertEquals("180 Sec", text(screen, R.id.immobilization_delay_time_value_txt));
        assertEquals(R.drawable.btn_selector_turnon_nomal, screen.findViewById(R.id.arm_disarm_with_chirp_switchbutton).getTag());

        screen.findViewById(R.id.restore_default_configuratioin_layout).performClick();
        // Restore asks first; answering no sends nothing, so the saved bytes stay.
        steps.tap(string(R.string.text_no));
        assertArrayEquals(saved, steps.central.getSettings());
        screen.findViewById(R.id.restore_default_configuratioin_layout).performClick();
        // Yes sends DEFAULTS, and their zero arming-delay and immobilization bytes show as 3 and
        // 30 seconds.
        steps.tap(string(R.string.text_yes));
        assertArrayEquals(DEFAULTS, steps.central.getSettings());
        assertEquals("3 Sec", text(screen, R.id.arming_delay_value_txt));
        assertEquals("30 Sec", text(screen, R.id.immobilization_delay_time_value_txt));
    }

    @Test
    public void aRefusalAndNoAnswerShowTheirWarnings() throws Exception {
        Activity screen = steps.settings();
        // From here the central refuses every command, so the clicked antiCarjacking "01" never
        // reaches its bytes.
        steps.central.refuse(true);
        screen.findViewById(R.id.anti_car_jacking_enable_switchbutton).performClick();
        screen.findViewById(R.id.save_parameter_txt).performClick();
        shadowMainLooper().idle();
        assertTrue(warning().contains("failure"));
        assertArrayEquals(DEFAULTS, steps.central.getSettings());
        // The screen shows what the central answered, not what was sent.
        assertEquals("00", steps.setting(antiCarjacking));
        assertEquals(R.drawable.btn_selector_turnon_nomal, screen.findViewById(R.id.anti_car_jacking_enable_switchbutton).getTag());
        // The failure warning closes by itself within two seconds of clock time.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertNull(warning());

        // The link drops while the settings are on their way.
        screen.findViewById(R.id.save_parameter_txt).performClick();
        // The central leaves right after Save, so no answer comes and no warning shows at once.
        steps.central.goOutOfRange();
        shadowMainLooper().idle();
        assertNull(warning());
        // Real time must pass, not only the looper's clock, because the send timer runs on its own
        // thread; 5.3 s is past its timeout, and the idle then runs what it posted.
        Thread.sleep(5300);
        shadowMainLooper().idle();
        assertTrue(warning().contains(string(R.string.msg_send_timeout)));
    }
}
