package com.fennonex.immobilizer.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apradanas.simplestyledialog.b;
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
 * The steps of the settings tests: the app paired with a simulated central as VehicleActivity
 * leaves it after the right password, the main screen open, and the screens that the app starts
 * followed as Android would.
 */
public class SettingsSteps {

    public final Application app = RuntimeEnvironment.getApplication();
    public final SimulatedCentral central;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public SettingsSteps(String name) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.setUp();
        central = new SimulatedCentral(name, "C0:FF:EE:00:00:05", "123456");
        ContentValues values = new ContentValues();
        values.put("address", central.getAddress());
        values.put("password", "123456");
        values.put("isauth", "1");
        values.put("blename", name);
        app.getContentResolver().insert(BleClientsColumns.contentUri, values);
        app.getSharedPreferences("immobilizer", 0).edit().putString("central_type", "AM7000BLE".equals(name) ? "00" : "01")
                .putString("central_pwd", "123456").putString("central_address", central.getAddress()).commit();
        open(new Intent(app, MainActivity.class));
    }

    /** The central comes in range, and the scans of the open screens find and connect it. */
    public void connect() throws Exception {
        central.comeInRange();
        for (int i = 0; i < 250 && !"1".equals(client("isconnected")); i++) {
            Thread.sleep(20);
            shadowMainLooper().idle();
        }
    }

    /** Settings tab, then its settings row: the screen that opens, or null. */
    public Activity openSettings() throws Exception {
        Activity main = screens.get(0).get();
        main.findViewById(R.id.rb_setting).performClick();
        shadowMainLooper().idle();
        main.findViewById(R.id.configuration_layout).performClick();
        return shadowOf(app).peekNextStartedActivity() == null ? null : next();
    }

    /** Opens the screen that the app started last; the screens that it finished close. */
    public Activity next() throws Exception {
        shadowMainLooper().idle();
        return open(shadowOf(app).getNextStartedActivity());
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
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
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) screen.get()).serviceCheckTimer.cancel();
                ((BaseAppCompatActivity) screen.get()).reconnectTimer.cancel();
            } else {
                ((BaseFragmentActivity) screen.get()).permissionTimer.cancel();
                ((BaseFragmentActivity) screen.get()).stopTimer.cancel();
            }
        }
    }

    /** The texts of the warning dialog showing, or null. */
    public String warning() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof b && dialog.isShowing()) shown = dialog;
        }
        return shown == null ? null : shadowOf(shown.getWindow().getDecorView()).innerText();
    }

    /** Taps the button of that text in the warning dialog showing. */
    public void tap(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof b && dialog.isShowing()) {
                View button = find(dialog.getWindow().getDecorView(), text);
                if (button != null) button.performClick();
            }
        }
        shadowMainLooper().idle();
    }

    private static View find(View view, String text) {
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
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        app.getContentResolver().update(FunctionSetupColumns.contentUri, values,
                FunctionSetupColumns.bleClientAddress + "=?", new String[] {central.getAddress()});
    }

    private String client(String column) {
        return value(app.getContentResolver().query(BleClientsColumns.contentUri, null, "address=?",
                new String[] {central.getAddress()}, null), column);
    }

    private static String value(Cursor cursor, String column) {
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            cursor.close();
        }
    }
}
