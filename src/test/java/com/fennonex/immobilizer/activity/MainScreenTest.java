/*
 * Robolectric tests of the main screen's four tabs and of the rows on its settings tab. The tab
 * tests check which fragment fills the body container after each tap, and that the back key
 * finishes the screen. They also check that a second instance, once destroyed, leaves the count of
 * bound service connections where it found it. The settings tests read the shared "immobilizer"
 * preferences and the queue of started activities after each click. Every test starts from a fresh
 * screen built after Host.setUp, and Steps.stopTimers runs on it afterwards.
 */
package com.fennonex.immobilizer.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennonex.host.Host;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.fragment.AM_Eight_Thousand_Fragment;
import com.fennonex.immobilizer.fragment.AboutFragment;
import com.fennonex.immobilizer.fragment.EventHistoryFragment;
import com.fennonex.immobilizer.fragment.Tab_Setting_Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the screens write to, so tests can seed values and read
     * back what a click stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
    private MainActivity main;

    @Before
    public void openMainScreen() throws Exception {
        Host.setUp();
        // setup() takes the activity through create, start and resume. The idle then runs posted
        // main-looper work, so the first fragment is committed before any assertion looks at the
        // body.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowMainLooper().idle();
    }

    @After
    public void stopTimers() {
        // JUnit runs this after every test, passed or failed.
        Steps.stopTimers(main);
    }

    /**
     * The idle lets the fragment transaction started by the click commit. Only then does the body
     * hold the new page, whose class is returned for comparison.
     */
    private Class<?> tap(int id) {
        main.findViewById(id).performClick();
        shadowMainLooper().idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.body).getClass();
    }

    private String nextScreen() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next screen started. If nothing was started it returns null, and this line throws.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theFourTabsSwitchPages() {
        // The control page is already showing before any tap.
        assertEquals(AM_Eight_Thousand_Fragment.class, main.getSupportFragmentManager().findFragmentById(R.id.body).getClass());
        assertEquals(EventHistoryFragment.class, tap(R.id.rb_history));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_history)).isChecked());
        assertEquals(Tab_Setting_Fragment.class, tap(R.id.rb_setting));
        assertEquals(AboutFragment.class, tap(R.id.rb_about));
        // innerText joins the text of every view under the body, so this checks that the about
        // page shows the app name somewhere.
        assertTrue(shadowOf((android.view.View) main.findViewById(R.id.body)).innerText().contains(app.getString(R.string.app_name)));
        assertEquals(AM_Eight_Thousand_Fragment.class, tap(R.id.rb_control));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_control)).isChecked());
        // Back is pressed on the control tab, and that finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // The count is taken before a second instance is built. After it is destroyed the count
        // must be unchanged, so whatever it bound during setup must be unbound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<MainActivity> another = Robolectric.buildActivity(MainActivity.class).setup();
        shadowMainLooper().idle();
        another.destroy();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void theSettingsTabRunsEachOfItsRows() {
        tap(R.id.rb_setting);
        main.findViewById(R.id.remember_password__switchbutton).performClick();
        // With no password stored, the switch only shows a toast and writes no switch_pwd key at
        // all.
        assertEquals(app.getString(R.string.text_pease_set_password), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("switch_pwd"));
        // commit() writes synchronously, so the next click already sees the stored password.
        prefs.edit().putString("password", "1234").commit();
        main.findViewById(R.id.remember_password__switchbutton).performClick();
        assertTrue(prefs.getBoolean("switch_pwd", false));
        main.findViewById(R.id.remember_password__switchbutton).performClick();
        // The second click turns the switch back off. A default of true proves that false was
        // actually stored.
        assertFalse(prefs.getBoolean("switch_pwd", true));

        main.findViewById(R.id.configuration_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.text_please_paired_device), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // With no paired device, the configuration row shows only the dialog and starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        main.findViewById(R.id.device_layout).performClick();
        assertEquals(VehicleActivity.class.getName(), nextScreen());

        main.findViewById(R.id.reset_password_layout).performClick();
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(SetLockPwdActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("home", reset.getStringExtra("where_in"));
        // Opening the reset-password screen also finishes the main screen.
        assertTrue(main.isFinishing());
    }
}
