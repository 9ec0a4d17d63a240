package com.fennonex.immobilizer.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.fennonex.headsup.OverlayServiceCommon;
import com.fennonex.headsup.database.ProviderContract.HistoryTriggerStatusColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.MainActivity;
import com.fennonex.immobilizer.activity.Steps;
import com.fennonex.immobilizer.service.LocalService;
import com.fennonex.immobilizer.view.SlideView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import static com.fennonex.immobilizer.activity.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class EventHistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SimulatedCentral central;
    private MainActivity main;

    /** The paired central stored as VehicleActivity stores it, in range; the history tab open. */
    private ListView openHistory(boolean paired) throws Exception {
        Host.setUp();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        central = new SimulatedCentral("AM7000BLE", "C0:FF:EE:00:00:01", "123456");
        if (paired) Steps.pair(central, "00", "123456");
        central.comeInRange();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.service(LocalService.class).startScan(); // as the screen's scan timer does
        shadowMainLooper().idle();
        main.findViewById(R.id.rb_history).performClick();
        shadowMainLooper().idle();
        return (ListView) main.findViewById(R.id.triggerlist);
    }

    @After
    public void stopTimers() {
        if (main != null) Steps.stopTimers(main);
    }

    /** The central reports a trigger in a new second of the real clock (creattime's), then the app's tasks and services run. */
    private void trigger(int code) throws Exception {
        Thread.sleep(1001 - new Date().getTime() % 1000);
        central.trigger(code);
        shadowMainLooper().idle();
        Host.runServices();
        shadowMainLooper().idle();
    }

    private View overlay() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.action_buttons) != null) return root;
        }
        return null;
    }

    private String text(View view) {
        return shadowOf(view).innerText();
    }

    @Test
    public void aTriggerShowsAtOnceNewestFirstAndItsOverlayTapBringsTheAppForward() throws Exception {
        ListView list = openHistory(true);
        trigger(0x01);
        trigger(0x04);
        assertEquals(2, list.getCount());
        assertTrue(text(list), text(list).matches("(?s)Trunk trigger.*Door trigger.*"));
        assertTrue(text(overlay()), text(overlay()).matches("(?s)Trunk trigger.*Door trigger.*Dismiss"));

        shadowOf(app).clearNextStartedActivities();
        ((View) overlay().findViewById(R.id.triggername).getParent()).performClick();
        Host.runServices();
        assertNull(overlay());
        assertNull(Host.service(OverlayServiceCommon.class));
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertTrue(forward.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getPackageName(), forward.getComponent().getPackageName());
    }

    @Test
    public void aSlidRowIsDeletedAndClearAllRemovesTheCentralsRows() throws Exception {
        ListView list = openHistory(true);
        ContentValues other = new ContentValues();
        other.put(HistoryTriggerStatusColumns.bleClientAddress, "C0:FF:EE:00:00:09");
        app.getContentResolver().insert(HistoryTriggerStatusColumns.contentUri, other);
        trigger(0x01);
        trigger(0x03);

        SlideView row = (SlideView) list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() * 0.9f, to = list.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, to, y, 0));
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.holder).performClick();
        shadowMainLooper().idle();
        assertEquals(1, list.getCount());
        assertEquals("Hood trigger", text(list.getChildAt(0).findViewById(R.id.triggername)));

        main.findViewById(R.id.clearall_txt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
        shadowMainLooper().idle();
        assertEquals(2, count(HistoryTriggerStatusColumns.contentUri, null));
        main.findViewById(R.id.clearall_txt).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_yes), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(app.getString(R.string.delete_trigger_message_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(HistoryTriggerStatusColumns.contentUri, null)); // another central's row stays
        assertEquals(0, list.getCount());
    }

    @Test
    public void clearAllWithNoCentralStoredSaysItFailed() throws Exception {
        openHistory(false);
        ContentValues row = new ContentValues();
        row.put(HistoryTriggerStatusColumns.bleClientAddress, central.getAddress());
        app.getContentResolver().insert(HistoryTriggerStatusColumns.contentUri, row);
        main.findViewById(R.id.clearall_txt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(app.getString(R.string.delete_trigger_message_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(HistoryTriggerStatusColumns.contentUri, null));
    }
}
