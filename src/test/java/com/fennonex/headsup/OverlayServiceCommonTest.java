/*
 * Robolectric tests of the overlay service that shows trigger alerts for the paired central. Each
 * test stores the paired central's address in the "immobilizer" preferences, inserts trigger rows
 * through the history provider, starts the service and reads the windows held by
 * WindowManagerGlobal. They cover the missing overlay permission, refreshing a single window on
 * every start, and removal of the window both by the dismiss button and by destroy.
 */
package com.fennonex.headsup;

import android.app.Application;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceCommonTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for every test, so each test gets its own service, already
     * created.
     */
    private final ServiceController<OverlayServiceCommon> overlay = Robolectric.buildService(OverlayServiceCommon.class).create();

    @Before
    public void pairedCentral() throws Exception {
        Host.setUp();
        app.getSharedPreferences("immobilizer", 0).edit().putString("central_address", "C0:FF:EE:00:00:01").commit();
    }

    /**
     * The column passed in marks which trigger fired by holding 1; creattime is the time the
     * window shows beside it.
     */
    private void addTrigger(String address, String column, String time) {
        ContentValues values = new ContentValues();
        values.put(HistoryTriggerStatusColumns.bleClientAddress, address);
        values.put(column, 1);
        values.put("creattime", time);
        app.getContentResolver().insert(HistoryTriggerStatusColumns.contentUri, values);
    }

    private List<View> windows() {
        // Idling first runs posted main-looper work, so windows added or removed by a post are
        // counted.
        shadowMainLooper().idle();
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    @Test
    public void notShownWhileDrawingOverOtherAppsIsNotAllowed() {
        // Without permission to draw over other apps, the service adds no window and stops itself.
        ShadowSettings.setCanDrawOverlays(false);
        addTrigger("C0:FF:EE:00:00:01", "doortrigger", "2024-05-01 10:00:00");
        overlay.startCommand(0, 1);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void eachStartRefreshesTheOneWindowAndDoStopRemovesItAndStops() {
        addTrigger("C0:FF:EE:00:00:01", "doortrigger", "2024-05-01 10:00:00");
        // This row belongs to another address; the text checked below lists only the paired
        // central's trigger.
        addTrigger("C0:FF:EE:00:00:09", "trunk", "2024-05-01 10:00:01");
        overlay.startCommand(0, 1);
        assertEquals(1, windows().size());
        assertEquals("Door trigger 2024-05-01 10:00:00 Dismiss", shadowOf(windows().get(0)).innerText());

        addTrigger("C0:FF:EE:00:00:01", "hood", "2024-05-01 10:00:02");
        overlay.startCommand(0, 2);
        assertEquals(1, windows().size());
        // The second start updates the same window rather than adding one, and lists the newest
        // trigger first.
        assertEquals("Hood trigger 2024-05-01 10:00:02 Door trigger 2024-05-01 10:00:00 Dismiss", shadowOf(windows().get(0)).innerText());

        ((ViewGroup) windows().get(0).findViewById(R.id.action_buttons)).getChildAt(0).performClick();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());

        // A start after that stop shows the window again, and destroy removes it.
        overlay.startCommand(0, 3);
        assertEquals(1, windows().size());
        overlay.destroy();
        assertTrue(windows().isEmpty());
    }
}
