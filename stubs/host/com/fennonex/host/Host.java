package com.fennonex.host;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.fennonex.immobilizer.service.LocalService;
import com.fennonex.immobilizer.util.ActivityStack;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, what Android itself does for a user, under Robolectric (the host here; see
 * shared/NOTES.md "Robolectric is the host"), shared by the start and the tests: the runtime
 * permissions that the app asks for granted, Bluetooth and GPS on, drawing over other apps
 * allowed, one LocalService that every bind gets, the phone's Bluetooth address and location,
 * and the services that the app starts created and run as Android would.
 */
public final class Host {

    public static final String PHONE_ADDRESS = "3C:5A:B4:0E:21:7F";
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Sets the phone up as a user's would be and returns the LocalService that binds get. */
    public static LocalService setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process of the app: the singletons of the last one (its screens, their receivers) are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ActivityStack.class, "instance", null);
        ShadowApplication shadowApp = shadowOf(app);
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) shadowApp.grantPermissions(asked);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(PHONE_ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationManager().setLocationEnabled(true);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        running.clear();
        Intent intent = new Intent(app, LocalService.class);
        ServiceController<LocalService> local = Robolectric.buildService(LocalService.class, intent).create();
        running.put(LocalService.class.getName(), local);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocalService.class), local.get().onBind(intent));
        return local.get();
    }

    /** The phone's location fix: the last known one of each provider, and to the listeners. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        locationManager().simulateLocation(location);
    }

    /** Switches Bluetooth, and tells the apps as Android does; switched off, it ends every scan. */
    public static void setBluetooth(boolean on) {
        int previous = BluetoothAdapter.getDefaultAdapter().getState();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!on && scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                scanner.stopScan(scan.scanCallback());
            }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.getDefaultAdapter().getState()));
    }

    /** Switches GPS, and tells the apps as Android does. */
    public static void setGps(boolean on) {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)
                .putExtra(LocationManager.EXTRA_PROVIDER_NAME, LocationManager.GPS_PROVIDER)
                .putExtra(LocationManager.EXTRA_PROVIDER_ENABLED, on));
    }

    /**
     * Runs what the app asked of services since the last call: a started service is created once
     * and gets each start; a service stopped, or stopped by itself, is destroyed (the bound
     * LocalService lives on while bound).
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            if (intent.getComponent() != null) stop(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) stop(name);
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = running.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    private static void stop(String name) {
        if (name.equals(LocalService.class.getName())) return;
        ServiceController<? extends Service> service = running.remove(name);
        if (service != null) service.destroy();
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }
}
