/*
 * Robolectric tests of the prompt shown when the app may not draw over other apps, read through
 * ShadowSettings. The prompt is a DialogFragment tagged "ConfirmDialog" on whichever screen is
 * starting. OK opens the system overlay-permission setting for this package and dismisses the
 * prompt. Cancel on the vehicle screen finishes that screen and the main screen too.
 */
package com.fennonex.immobilizer.activity;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.fennonex.host.Host;
import com.fennonex.immobilizer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class OverlayPromptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * vehicles is set only by the cancel test, which is why teardown checks it for null.
     */
    private FragmentActivity main, vehicles;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void stopTimers() {
        Steps.stopTimers(main);
        if (vehicles != null) Steps.stopTimers(vehicles);
    }

    private static DialogFragment prompt(FragmentActivity screen) {
        // The idle first lets a posted dialog transaction commit. The lookup returns null when no
        // prompt was shown.
        shadowMainLooper().idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
    }

    @Test
    public void okOnTheMainScreenLeadsToTheSystemSetting() {
        // This must be set before the activity is built, because the check happens while the
        // screen is being set up.
        ShadowSettings.setCanDrawOverlays(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = prompt(main);
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.ok).performClick();
        Intent setting = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        assertEquals("package:com.fennonex.immobilizer", setting.getDataString());
        assertNull(prompt(main));
    }

    @Test
    public void cancelOnAVehicleScreenClosesTheApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // By default overlays are allowed, so the main screen shows no prompt. The denial then
        // applies only to the vehicle screen built after it.
        assertNull(prompt(main));
        ShadowSettings.setCanDrawOverlays(false);
        vehicles = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        prompt(vehicles).getDialog().findViewById(R.id.cancel).performClick();
        assertTrue(vehicles.isFinishing());
        // The main screen finishes as well, though it never showed a prompt itself.
        assertTrue(main.isFinishing());
    }
}
