/*
 * Shared fixture for the Robolectric activity tests: building one pairs a SimulatedCentral by
 * writing its bleclients row and preferences, then opens MainActivity. Later calls connect, open
 * the settings screen and follow each screen the app starts. Opened screens are kept oldest first
 * in screens, so the first is the main screen that openSettings clicks through as long as it
 * hasn't finished. close must run after each test to cancel their timers. Static helpers read
 * texts, warning dialogs and provider rows, so that tests check what the app stored and not only
 * what it shows.
 */
package com.fennonex.immobilizer.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apradanas.simplestyledialog.SimpleStyleDialog;
import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.headsup.database.ProviderContract.FunctionSetupColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The steps that the tests share. An instance is the app paired with a simulated central as
 * VehicleActivity leaves it after the right password, the main screen open, and the screens that
 * the app starts followed as Android would.
 */
public class Steps {

    public final Application app = RuntimeEnvironment.getApplication();
    public final SimulatedCentral central;
    /**
     * Controllers of the screens opened and not yet finished, oldest first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public Steps(String name) throws Exception {
        // AsyncTasks run at once on the calling thread, so their work is done before the next
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.setUp();
        // The central is built with the same password that pair stores for it.
        central = new SimulatedCentral(name, "C0:FF:EE:00:00:05", "123456");
        // Only a central named AM7000BLE is stored as type "00"; every other name is stored as
        // type "01".
        pair(central, "AM7000BLE".equals(name) ? "00" : "01", "123456");
        open(new Intent(app, MainActivity.class));
    }

    /**
     * Stores the central as VehicleActivity.saveAuthorizedDevice does after its right password:
     * its bleclients row, and the preferences that make it the paired central.
     */
    public static void pair(SimulatedCentral central, String type, String password) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("address", central.getAddress());
        values.put("password", password);
        values.put("isauth", "1");
        values.put("blename", central.getName());
        app.getContentResolver().insert(BleClientsColumns.contentUri, values);
        // commit writes the preferences synchronously, so the main screen opened next reads them.
        app.getSharedPreferences("immobilizer", 0).edit().putString("central_type", type)
                .putString("central_pwd", password).putString("central_address", central.getAddress()).commit();
    }

    /** The central comes in range, and the scans of the open screens find and connect it. */
    public void connect() throws Exception {
        central.comeInRange();
        // Polls up to 250 times with 20 ms of real time each, about five seconds, until the
        // bleclients row says isconnected "1"; if that never happens it returns without failing,
        // and the later steps see no connection.
        for (int i = 0; i < 250 && !"1".equals(client(central.getAddress(), "isconnected")); i++) {
            Thread.sleep(20);
            shadowMainLooper().idle();
        }
    }

    /** The central connected, then the settings screen open. */
    public Activity settings() throws Exception {
        connect();
        return openSettings();
    }

    /** Settings tab, then its settings row: the screen that opens, or null. */
    public Activity openSettings() throws Exception {
        Activity main = screens.get(0).get();
        main.findViewById(R.id.rb_setting).performClick();
        // The idle lets the tab switch show its page before its row is clicked.
        shadowMainLooper().idle();
        main.findViewById(R.id.configuration_layout).performClick();
        // Nothing started means the app refused to open settings, as it does without a connection
        // by showing a dialog; otherwise the started intent is opened.
        return shadowOf(app).peekNextStartedActivity() == null ? null : next();
    }

    /** Opens the screen that the app started last; the screens that it finished close. */
    public Activity next() throws Exception {
        // Idling first lets the app finish starting the screen, and finish the screens it leaves,
        // before the intent is taken.
        shadowMainLooper().idle();
        return open(shadowOf(app).getNextStartedActivity());
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Walks a copy so that finished screens can be removed mid-loop; each is paused, stopped
        // and destroyed as Android would after finish.
        for (ActivityController<? extends Activity> shown : new ArrayList<>(screens)) {
            if (shown.get().isFinishing()) {
                shown.pause().stop().destroy();
                screens.remove(shown);
            }
        }
        screens.add(screen);
        shadowMainLooper().idle();
        return screen.get();
    }

    /** Stops the timers of the screens opened. */
    public void close() {
        for (ActivityController<? extends Activity> screen : screens) stopTimers(screen.get());
    }

    /** Stops the timers of a screen, which run on threads of their own. */
    public static void stopTimers(Activity screen) {
        // Any screen that isn't a BaseAppCompatActivity is cast to BaseFragmentActivity, so other
        // base classes fail the cast.
        if (screen instanceof BaseAppCompatActivity) {
            ((BaseAppCompatActivity) screen).scanTimer.cancel();
            ((BaseAppCompatActivity) screen).stopTimer.cancel();
        } else {
            ((BaseFragmentActivity) screen).scanTimer.cancel();
            ((BaseFragmentActivity) screen).stopTimer.cancel();
        }
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The texts of the warning dialog showing, or null. */
    public static String warning() {
        Dialog shown = null;
        // The last showing SimpleStyleDialog wins, and innerText joins the texts of all its views.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SimpleStyleDialog && dialog.isShowing()) shown = dialog;
        }
        return shown == null ? null : shadowOf(shown.getWindow().getDecorView()).innerText();
    }

    /** Taps the button of that text in the warning dialog showing. */
    public void tap(String text) {
        press(text);
        // Idles afterwards, so what the button queued has run.
        shadowMainLooper().idle();
    }

    /** Taps the button of that text in the warning dialog showing; what the tap queues runs later. */
    public static void press(String text) {
        // Walks a copy because a click can dismiss or show dialogs while the list is walked; a
        // text found in no showing dialog clicks nothing.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog instanceof SimpleStyleDialog && dialog.isShowing()) {
                View button = find(dialog.getWindow().getDecorView(), text);
                if (button != null) button.performClick();
            }
        }
    }

    private static View find(View view, String text) {
        // Depth first, returning the first TextView, buttons included, whose whole text equals the
        // given one.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A column of the central's function_setup row, or null when there is no row. */
    public String setting(String column) {
        return value(app.getContentResolver().query(FunctionSetupColumns.contentUri, null,
                FunctionSetupColumns.bleClientAddress + "=?", new String[] {central.getAddress()}, null), column);
    }

    /** Writes columns of the central's function_setup row, as the switches and sub-screens do. */
    public void store(String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments come in column, value pairs; an odd count throws on the missing value. The row
        // is updated and never inserted, so it must already exist.
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        app.getContentResolver().update(FunctionSetupColumns.contentUri, values,
                FunctionSetupColumns.bleClientAddress + "=?", new String[] {central.getAddress()});
    }

    /** A column of the bleclients row of that address, or null when there is no row. */
    public static String client(String address, String column) {
        return value(RuntimeEnvironment.getApplication().getContentResolver().query(BleClientsColumns.contentUri, null,
                "address=?", new String[] {address}, null), column);
    }

    /** The number of rows that the selection finds. */
    public static int count(Uri uri, String selection, String... args) {
        // The URI must be one that the provider answers with a cursor, since the cursor isn't
        // checked for null.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private static String value(Cursor cursor, String column) {
        try {
            // An empty cursor gives null; the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            cursor.close();
        }
    }
}
