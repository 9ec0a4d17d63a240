/*
 * Tests how phone fixes and the paired central's connection fill the location rows and the map
 * screen. A row of type 0 holds the phone's latest fix, and a row of type 1 holds the last phone
 * fix at the moment the link to the paired central was lost, shown on the map as the car.
 * pairedAndConnected sets up the service and a connected central, fix and lose drive fixes and
 * disconnects, and row and marker read the results back. Timers of any screen opened are stopped
 * after each test.
 */
package com.fennonex.immobilizer.activity;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import com.fennonex.headsup.database.ProviderContract.LocationColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.service.LocalService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.fennonex.immobilizer.activity.Steps.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SimulatedCentral central;
    private LocalService service;
    private GoogleMap map;
    private MainActivity main;
    private Location_Activity screen;

    /**
     * The phone with a first fix (or none), the paired central stored as VehicleActivity stores it,
     * in range and connected, as the screens' scan connects it.
     */
    private void pairedAndConnected(boolean withFix) throws Exception {
        // The fix is set before Host.setUp, so the service starts with it and writes the phone's
        // row straight away.
        if (withFix) Host.fix(19.4326, -99.1332);
        service = Host.setUp();
        central = new SimulatedCentral("AM7000BLE", "C0:FF:EE:00:00:01", "123456");
        Steps.pair(central, "00", "123456");
        central.comeInRange();
        service.startScan();
        shadowMainLooper().idle();
        // client reads the stored flag for that address; "1" confirms the scan connected the
        // central.
        assertEquals("1", client(central.getAddress(), "isconnected"));
    }

    /** A new fix, 11 s after the last one: the service asks for one every 10 s or 10 m. */
    private void fix(double latitude, double longitude) {
        // The looper clock moves past the request interval first, so the service takes the new fix
        // rather than skipping it.
        shadowMainLooper().idleFor(Duration.ofSeconds(11));
        Host.fix(latitude, longitude);
        shadowMainLooper().idle();
    }

    private void lose() {
        central.goOutOfRange();
        shadowMainLooper().idle();
    }

    /** The latitude and longitude of the bdlocation row of that type, or null. */
    private String row(int type) {
        Cursor cursor = app.getContentResolver().query(LocationColumns.contentUri, null, "type=?", new String[] {"" + type}, null);
        try {
            // Each type has at most one row: a new fix replaces the row rather than adding
            // another.
            assertTrue(cursor.getCount() <= 1);
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(LocationColumns.latitude)) + ","
                    + cursor.getString(cursor.getColumnIndex(LocationColumns.longitude)) : null;
        } finally {
            cursor.close();
        }
    }

    private static void assertAt(double latitude, double longitude, LatLng position) {
        // Positions are compared within 1e-5 degrees, as the values pass through strings in the
        // provider.
        assertEquals(latitude, position.latitude, 1e-5);
        assertEquals(longitude, position.longitude, 1e-5);
    }

    private Marker marker(int icon) {
        for (Marker marker : map.getMarkers()) {
            // Markers are told apart by icon: icon_geo for the phone and car_black_1 for the car.
            if (marker.getIcon().getResourceId() == icon) return marker;
        }
        return null;
    }

    @After
    public void stopTimers() {
        if (main != null) Steps.stopTimers(main);
        if (screen != null) Steps.stopTimers(screen);
    }

    /** The control page's request button opens the map screen; its map once it is ready. */
    private void openMapScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowMainLooper().idle();
        main.findViewById(R.id.imageButton_request).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Location_Activity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(Location_Activity.class, intent).setup().get();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.btmap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        shadowMainLooper().idle();
    }

    @Test
    public void theMapShowsThePhoneAndWhereTheCarWasLeftAndFollowsANewFix() throws Exception {
        pairedAndConnected(true);
        fix(19.4400, -99.1400);
        lose();
        fix(19.4500, -99.1500);
        openMapScreen();
        // Two markers: the phone at the latest fix and the car where the link was lost, with the
        // camera at zoom 15 on the phone.
        assertEquals(2, map.getMarkers().size());
        assertAt(19.45, -99.15, marker(R.drawable.icon_geo).getPosition());
        assertAt(19.44, -99.14, marker(R.drawable.car_black_1).getPosition());
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertAt(19.45, -99.15, map.getCameraPosition().target);

        // A fix while the screen is open moves both the phone marker and the camera.
        fix(19.4600, -99.1600);
        assertAt(19.46, -99.16, map.getCameraPosition().target);
        assertAt(19.46, -99.16, marker(R.drawable.icon_geo).getPosition());
        central.comeInRange();
        service.startScan();
        shadowMainLooper().idle();
        lose();
        // Reconnecting and losing the central again moves the car marker to the newest fix, and
        // the count stays at two, so the marker moved rather than being added.
        assertAt(19.46, -99.16, marker(R.drawable.car_black_1).getPosition());
        assertEquals(2, map.getMarkers().size());

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        // Observer and bound-service counts are taken before another screen is built and
        // destroyed; equal counts after destroy show it removes its observer and unbinds.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(LocationColumns.contentUri).size();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<Location_Activity> another = Robolectric.buildActivity(Location_Activity.class).setup();
        shadowMainLooper().idle();
        another.destroy();
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(LocationColumns.contentUri).size());
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void eachFixIsThePhonesRowAndLosingThePairedCentralKeepsTheLastAsTheCars() throws Exception {
        pairedAndConnected(true);
        // The first fix is already the phone's row once the service is set up.
        assertEquals("19.4326,-99.1332", row(0));
        fix(19.4400, -99.1400);
        assertEquals("19.44,-99.14", row(0));
        assertNull(row(1));

        // Losing the paired central copies the last phone fix into the car's row; later fixes
        // update only the phone's row.
        lose();
        assertEquals("0", client(central.getAddress(), "isconnected"));
        assertEquals("19.44,-99.14", row(1));
        fix(19.4500, -99.1500);
        assertEquals("19.45,-99.15", row(0));
        assertEquals("19.44,-99.14", row(1));

        central.comeInRange();
        service.startScan();
        shadowMainLooper().idle();
        assertEquals("1", client(central.getAddress(), "isconnected"));
        // Connecting and losing again copies the newer phone fix into the car's row.
        lose();
        assertEquals("19.45,-99.15", row(1));
    }

    @Test
    public void noCarRowWithoutAFixNorForALinkThatIsNotThePairedCentral() throws Exception {
        pairedAndConnected(false);
        // With no fix, losing the link writes neither row.
        lose();
        assertNull(row(0));
        assertNull(row(1));

        fix(19.4400, -99.1400);
        // This central is not the paired one; connecting and losing it writes no car row even
        // though a fix exists.
        SimulatedCentral other = new SimulatedCentral("SN2800BLE", "C0:FF:EE:00:00:02", "123456");
        other.comeInRange();
        shadowMainLooper().idle();
        service.selectDevice(service.getDeviceByAddress(other.getAddress()));
        shadowMainLooper().idle();
        assertEquals("1", client(other.getAddress(), "isconnected"));
        other.goOutOfRange();
        shadowMainLooper().idle();
        assertEquals("0", client(other.getAddress(), "isconnected"));
        assertEquals("19.44,-99.14", row(0));
        assertNull(row(1));
    }
}
