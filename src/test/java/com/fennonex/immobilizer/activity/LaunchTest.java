/*
 * Tests the splash screen: which screen it opens first, and what it does on a denied permission,
 * on Bluetooth refused and on GPS switched off. launch builds a splash, advances the looper a
 * second, expects the splash to finish and returns the class name of the screen it started. The
 * Bluetooth and GPS test feeds activity results back to the splash in the order the splash asks
 * for them.
 */
package com.fennonex.immobilizer.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.fennonex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);

    private String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on after a delay; one second of looper time covers it.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theStoredPasswordAndItsSwitchPickTheFirstScreen() throws Exception {
        Host.setUp();
        // No stored password leads to setting one; a password with its switch on leads to the
        // unlock screen and sets input_password; with the switch off the main screen opens
        // directly.
        assertEquals(SetLockPwdActivity.class.getName(), launch());
        prefs.edit().putString("password", "1234").putBoolean("switch_pwd", true).commit();
        assertEquals(Input_Password_Activity.class.getName(), launch());
        assertTrue(prefs.getBoolean("input_password", false));
        prefs.edit().putBoolean("switch_pwd", false).commit();
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void aDeniedPermissionLeadsToTheAppSettings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The permission prompt is the first started intent; taking it off the queue lets the
        // settings intent be read next.
        shadowOf(app).getNextStartedActivity(); // the system's permission prompt
        int[] results = new int[request.requestedPermissions.length];
        // Results default to 0, which is PERMISSION_GRANTED, so only the third requested
        // permission is denied.
        results[2] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button opens the app details settings for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fennonex.immobilizer", settings.getDataString());
    }

    @Test
    public void bluetoothRefusedClosesAndGpsTurnedOnMovesOn() throws Exception {
        Host.setUp();
        // With the adapter off the splash asks for Bluetooth, and a cancelled answer finishes it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(splash).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        request = shadowOf(app).getNextStartedActivity();
        // The adapter is turned on before RESULT_OK is delivered, so the splash finds Bluetooth on
        // when it checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(splash).receiveResult(request, android.app.Activity.RESULT_OK, null);
        // GPS being off raises a dialog whose positive button opens the location settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // On return from the location settings with GPS on, the splash goes ahead; with no stored
        // password it opens the set-password screen.
        shadowOf(splash).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(SetLockPwdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
