/*
 * Tests that the main screen's control page is usable only while the paired central is connected
 * and Bluetooth and GPS are on. Before each test AsyncTask work is made to run inline, a type "00"
 * central is paired and brought into range, scanning starts and the main screen is opened.
 * assertLive checks the enabled state of the ten controls and the Bluetooth logo together, and
 * warning reads the latest dialog's text.
 */
package com.fennonex.immobilizer.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStateTest {

    /**
     * The ten control buttons that must be enabled only while the central is connected.
     */
    private static final int[] CONTROLS = {R.id.control_arm, R.id.control_disarm, R.id.control_trunk_release,
            R.id.control_status_query, R.id.control_silent_arm, R.id.control_silent_disarm, R.id.imageButton_anticarjack,
            R.id.imageButton_emergency_overr, R.id.imageButton_panic, R.id.imageButton_valet};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedCentral car = new SimulatedCentral("AM7000BLE", "C0:FF:EE:00:00:01", "123456");
    private ActivityController<MainActivity> main;

    /** A paired type "00" central in range; the main screen on its control page. */
    @Before
    public void openTheMainScreen() throws Exception {
        // Running AsyncTask work on the calling thread means its results are in place when the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Steps.pair(car, "00", "123456");
        car.comeInRange();
        Host.setUp().startScan();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowMainLooper().idle();
    }

    @After
    public void close() {
        // The activity goes through pause, stop and destroy before its timers are stopped, so
        // nothing fires into the next test.
        main.pause().stop().destroy();
        Steps.stopTimers(main.get());
    }

    private void assertLive(boolean live) {
        for (int id : CONTROLS) assertEquals(live, main.get().findViewById(id).isEnabled());
        View logo = main.get().findViewById(R.id.bluetooth_btn);
        // The logo is checked by the resource its background was built from: _nor when live,
        // _press when not.
        assertEquals(live ? R.drawable.b_bluetooth_logo_nor : R.drawable.b_bluetooth_logo_press, shadowOf(logo.getBackground()).getCreatedFromResId());
    }

    private static String warning() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SimpleStyleDialog);
        // A dialog that is no longer showing reads as "", which is how a hidden warning is
        // detected.
        return dialog.isShowing() ? shadowOf(dialog.getWindow().getDecorView()).innerText() : "";
    }

    @Test
    public void theControlPageIsLiveWhileThePairedCentralIsConnected() {
        assertLive(true);
        car.goOutOfRange();
        shadowMainLooper().idle();
        assertLive(false);
        car.comeInRange();
        shadowMainLooper().idle();
        assertLive(true);
    }

    @Test
    public void theMainScreenWarnsWhenBluetoothOrGpsIsSwitchedOff() {
        Host.setBluetooth(false);
        shadowMainLooper().idle();
        assertTrue(warning().contains(app.getString(R.string.bluetooth_is_off_turn_on_title)));
        Context shownOn = ShadowDialog.getLatestDialog().getContext();
        while (!(shownOn instanceof Activity) && shownOn instanceof ContextWrapper) shownOn = ((ContextWrapper) shownOn).getBaseContext();
        assertSame(main.get(), shownOn);
        assertLive(false);
        // The warning hides by itself within two seconds of looper time.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals("", warning());

        Host.setBluetooth(true);
        // With Bluetooth back on and GPS off, the warning text switches to the GPS message and no
        // longer holds the Bluetooth one.
        Host.setGps(false);
        shadowMainLooper().idle();
        assertTrue(warning().contains(app.getString(R.string.gps_is_off_turn_on_title)));
        assertFalse(warning().contains(app.getString(R.string.bluetooth_is_off_turn_on_title)));
    }
}
