/*
 * Robolectric tests that drive each sub-screen of the two models' settings screens through Steps.
 * A table row lists the settings row to click, the sub-screen expected, the radio button that
 * should start checked, the one to pick, and the view and text that should then show the new
 * value. drive() clicks the row and takes the next started screen from Steps. It checks the stored
 * choice, picks the new one and presses back. It then takes the settings screen that opens next
 * and reads the value shown.
 */
package com.fennonex.immobilizer.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennonex.immobilizer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fennonex.immobilizer.activity.Steps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each sub-screen of both settings screens: it opens from its row, shows the stored choice,
 * stores a new one and goes back to the settings screen, which shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingSubScreensTest {

    /**
     * steps stays null if a test fails before drive() creates it, which is why teardown checks it.
     */
    private Steps steps;

    @After
    public void stopTimers() {
        if (steps != null) steps.close();
    }

    @Test
    public void eachAm7000SubScreenShowsStoresAndReturns() throws Exception {
        drive("AM7000BLE", Setting_Seven_thousand_Activity.class, new Object[][] {
                // row, sub-screen, the stored choice, the new one, where the settings screen shows it
                {R.id.lock_unlock_time_layout, Lock_Unlock_Time_Activity.class, R.id.zero_five_radio_btn, R.id.three_five_radio_btn, R.id.lock_unlock_time_value_txt, "3.5 Sec"},
                {R.id.lock_time_layout, Lock_Time_Activity.class, R.id.same_as_j1_radio_btn, R.id.thirty_radio_btn, R.id.lock_time_value_txt, "30 Sec"},
                {R.id.unlock_pulse_time_layout, Unlock_Pluse_Activity.class, R.id.yi_pulse_radio_btn, R.id.er_pulse_radio_btn, R.id.unlock_pulse_value_txt, string(R.string.text_tow_pulse)},
                {R.id.arming_delay_layout, Arming_Delay_Time_Activity.class, R.id.three_sec_radio_btn, R.id.thirty_sec_radio_btn, R.id.arming_delay_value_txt, "30 Sec"},
                {R.id.last_door_arming_layout, Last_door_arming_Activity.class, R.id.on_with_lock_radio_btn, R.id.off_radio_btn, R.id.last_door_arming_value_txt, string(R.string.text_off)},
                {R.id.auto_re_arm_layout, AutoRe_ARM_Activity.class, R.id.on_with_lock_btn, R.id.on_without_btn, R.id.auto_re_arm_value_txt, string(R.string.text_on_without_lock_sunlue)},
                {R.id.anti_carjacking_mode_layout, Anti_CarJacking_Mode_Activity.class, R.id.mode_c_radio_btn, R.id.mode_b_btn, R.id.anti_carjacking_mode_value_txt, string(R.string.text_mode_b)},
                {R.id.siren_type_layout, SirenType_Activity.class, R.id.siren_radio_btn, R.id.horn_radio_btn, R.id.siren_type_value_txt, string(R.string.text_horn)},
                {R.id.emergency_override_layout, Emergency_Override_Activity.class, R.id.simple_way_radio_btn, R.id.tow_pin_code_way_radio_btn, R.id.emergency_override_value_txt, string(R.string.text_pin_codeshenlue)},
                {R.id.keyless_work_layout, Keyless_Work_Mode_Activity.class, R.id.mode_b_btn, R.id.mode_a_btn, R.id.keyless_work_value_txt, string(R.string.text_mode_a)},
                {R.id.tx_upgrade_feature_layout, Tx_Upgrade_Feature_Activity.class, R.id.panic_enable_radiobtn, R.id.trunkoutput_enable_radiobtn, R.id.tx_upgrade_feature_value_txt, string(R.string.text_trunken_shenlue)},
        });
    }

    @Test
    public void eachSn2800SubScreenShowsStoresAndReturns() throws Exception {
        // The SN2800BLE settings screen reuses some of the same sub-screen classes with its own
        // choices, but has only these four rows.
        drive("SN2800BLE", Setting_Two_thousand_eight_Activity.class, new Object[][] {
                {R.id.anti_carjacking_mode_layout, Anti_CarJacking_Mode_Activity.class, R.id.mode_c_radio_btn, R.id.mode_a_btn, R.id.anti_carjacking_mode_value_txt, string(R.string.text_mode_a)},
                {R.id.siren_type_layout, SirenType_Activity.class, R.id.siren_radio_btn, R.id.horn_radio_btn, R.id.siren_type_value_txt, string(R.string.text_horn)},
                {R.id.arming_delay_layout, Arming_Delay_Time_Activity.class, R.id.three_sec_radio_btn, R.id.thirty_sec_radio_btn, R.id.arming_delay_value_txt, "30 Sec"},
                {R.id.immobilization_delay_time_layout, Immobilization_Delay_Time_Activity.class, R.id.thirty_radio_btn, R.id.hundred_eighty_radio_btn, R.id.immobilization_delay_time_value_txt, "180 Sec"},
        });
    }

    private void drive(String central, Class<?> settingsScreen, Object[][] subScreens) throws Exception {
        steps = new Steps(central);
        // Steps is built for the named central model and opens that model's settings screen.
        Activity settings = steps.settings();
        for (Object[] sub : subScreens) {
            settings.findViewById((Integer) sub[0]).performClick();
            // next() returns the screen the row's click started.
            Activity screen = steps.next();
            assertEquals(sub[1], screen.getClass());
            // The sub-screen class is part of the failure message, so a failure shows which row
            // broke.
            assertTrue(sub[1] + " shows the stored choice", ((RadioButton) screen.findViewById((Integer) sub[2])).isChecked());
            screen.findViewById((Integer) sub[3]).performClick();
            // Back is pressed after the new choice is clicked. The settings screen that follows
            // must then show that choice.
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back starts a fresh settings screen, and the next table row is clicked on that new
            // instance.
            settings = steps.next();
            assertEquals(settingsScreen, settings.getClass());
            // sub[5] is the expected text, written out for timed values and read from string
            // resources for named modes.
            assertEquals(sub[5], ((TextView) settings.findViewById((Integer) sub[4])).getText().toString());
        }
    }
}
