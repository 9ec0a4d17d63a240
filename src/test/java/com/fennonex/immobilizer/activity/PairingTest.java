/*
 * Robolectric tests of adding a central from device management, reached through the main screen's
 * settings tab as a user would. add() brings the simulated central into range, runs the search and
 * picks the one central offered. enter() fills the name and password prompt and confirms it.
 * Results are checked in the clients content provider, the shared preferences, the dialogs still
 * showing and the main screen behind. The timeout tests sleep on the wall clock rather than
 * advancing the looper, so they take real seconds.
 */
package com.fennonex.immobilizer.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennonex.headsup.database.ProviderContract.BleClientsColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.fragment.SN_Tow_Seven_Zeno_Fragment;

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

import static com.fennonex.immobilizer.activity.Steps.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
    /**
     * The password given here is the one the central accepts. Any other entry is refused.
     */
    private final SimulatedCentral central = new SimulatedCentral("SN2800BLE", "C0:FF:EE:00:00:02", "12AB3F");
    private ActivityController<MainActivity> main;
    private ActivityController<VehicleActivity> screen;
    private VehicleActivity vehicle;

    /** Settings tab, device management, add: the search offers the central, which is chosen. */
    @Before
    public void chooseTheCentral() throws Exception {
        // Paused AsyncTasks run inline, so database work started by a click is done before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.rb_setting).performClick();
        shadowMainLooper().idle();
        main.get().findViewById(R.id.device_layout).performClick();
        main.pause();
        // The vehicle screen is built from the intent the device row started, and main is paused
        // before it and stopped after it. This is the order in which a real switch between screens
        // runs those callbacks.
        screen = Robolectric.buildActivity(VehicleActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        vehicle = screen.get();
        main.stop();
        shadowMainLooper().idle();
    }

    /** Both screens closed: their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        // Both screens are closed so that their receivers leave the process-wide
        // LocalBroadcastManager.
        screen.pause().stop().destroy();
        main.destroy();
        Steps.stopTimers(main.get());
        Steps.stopTimers(vehicle);
    }

    private void add() {
        // The central must be in range before the search starts, or it is not offered.
        central.comeInRange();
        vehicle.findViewById(R.id.add_device_btn).performClick();
        shadowMainLooper().idle();
        ListView offered = (ListView) showing(R.id.central_pairedlistlist).findViewById(R.id.central_pairedlistlist);
        assertEquals(1, offered.getCount());
        // Position 0 is the only entry, as the assertion above requires.
        offered.performItemClick(offered.getChildAt(0), 0, 0);
        shadowMainLooper().idle();
    }

    /**
     * Every dialog ever shown is scanned, and the last match that is still showing wins. The
     * result is null when none matches.
     */
    private static Dialog showing(int viewId) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) found = dialog;
        }
        return found;
    }

    private static String message() {
        Dialog dialog = showing(R.id.dialog_message);
        // Returns null when no message dialog is showing, which is how the tests check that a
        // message has gone.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    private void enter(String name, String password) {
        Dialog prompt = showing(R.id.password_edit);
        // The prompt's title is the chosen central's name.
        assertEquals("SN2800BLE", ((TextView) prompt.findViewById(R.id.txt_title)).getText().toString());
        ((EditText) prompt.findViewById(R.id.name_edit)).setText(name);
        ((EditText) prompt.findViewById(R.id.password_edit)).setText(password);
        prompt.findViewById(R.id.btn_pos).performClick();
        shadowMainLooper().idle();
    }

    @Test
    public void aWrongPasswordPromptsAgainAndTheRightOnePairs() {
        int observers = shadowOf(app.getContentResolver()).getContentObservers(BleClientsColumns.contentUri).size();
        screen.pause().resume();
        shadowMainLooper().idle();
        // Counting observers on the clients URI around a pause and resume proves that resuming
        // does not register a second observer.
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(BleClientsColumns.contentUri).size());
        add();
        enter("Van", "654321");
        assertEquals(app.getString(R.string.text_password_input_error), message());
        assertNotNull(showing(R.id.password_edit));
        // After a wrong password the prompt stays open and nothing is stored as the chosen
        // central.
        assertEquals("", prefs.getString("central_address", ""));

        enter("Van", "12AB3F");
        // Only an authorised row, isauth "1", should exist once the right password is entered.
        Cursor row = app.getContentResolver().query(BleClientsColumns.contentUri, null, "isauth=?", new String[] {"1"}, null);
        assertTrue(row.moveToFirst());
        assertEquals(central.getAddress(), row.getString(row.getColumnIndex("address")));
        assertEquals("Van", row.getString(row.getColumnIndex("blename")));
        assertEquals(1, row.getInt(row.getColumnIndex("isconnected")));
        row.close();
        assertEquals(central.getAddress(), prefs.getString("central_address", ""));
        assertEquals("12AB3F", prefs.getString("central_pwd", ""));
        ListView list = (ListView) vehicle.findViewById(R.id.paiedlist);
        shadowOf(list).populateItems();
        assertEquals("Van", ((TextView) list.getChildAt(0).findViewById(R.id.clienttitle)).getText().toString());
        // The main screen behind switched to the control tab, the page of a type "01" central.
        assertTrue(((android.widget.RadioButton) main.get().findViewById(R.id.rb_control)).isChecked());
        assertEquals(SN_Tow_Seven_Zeno_Fragment.class, main.get().getSupportFragmentManager().findFragmentById(R.id.body).getClass());
    }

    @Test
    public void eachBadEntryShowsItsMessageAndThePromptComesBack() {
        add();
        // Each entry pairs a password with the name of the string resource for its message.
        // getIdentifier turns that name into the id to compare with.
        String[][] entries = {{"", "text_password_can_not_empty"}, {"      ", "text_correct_password"},
                {"12AB3", "text_type_password_six_figures"}, {"12ab3f", "text_input_correct_password"}};
        for (String[] entry : entries) {
            enter("", entry[0]);
            // While the message shows, the password prompt is hidden.
            assertNull(showing(R.id.password_edit));
            assertEquals(app.getString(app.getResources().getIdentifier(entry[1], "string", app.getPackageName())), message());
            // idleFor advances the looper clock by 3 s. That is enough for the message to close
            // and the prompt to return.
            shadowMainLooper().idleFor(Duration.ofSeconds(3));
            assertNull(message());
            assertNotNull(showing(R.id.password_edit));
        }
        // None of the bad entries authorised the central.
        assertEquals("0", client(central.getAddress(), "isauth"));
    }

    @Test
    public void noCentralFoundEndsTheSearchAfter18Seconds() throws Exception {
        vehicle.findViewById(R.id.add_device_btn).performClick();
        shadowMainLooper().idle();
        assertTrue(showing(R.id.spinnerImageView) != null);
        // The test sleeps 17 s then 1.5 s of real time, on either side of the 18 s limit named in
        // the test. Before the limit there is no message; after it the "not found" message shows
        // and the spinner is gone.
        Thread.sleep(17000);
        shadowMainLooper().idle();
        assertNull(message());
        Thread.sleep(1500);
        shadowMainLooper().idle();
        assertEquals(app.getString(R.string.text_no_seach_ble_devices), message());
        assertNull(showing(R.id.spinnerImageView));
        // The default is null, so this proves the operation key was reset to "" when the search
        // ended.
        assertEquals("", prefs.getString("operation", null));
    }

    @Test
    public void noAnswerEndsTheAuthenticationAfter8Seconds() throws Exception {
        add();
        // The central is out of range, so the authentication gets no answer and must time out.
        central.goOutOfRange();
        shadowMainLooper().idle();
        enter("", "12AB3F");
        assertNotNull(showing(R.id.spinnerImageView));
        // The wait is 8.5 s of real time, just past the 8 s limit.
        Thread.sleep(8500);
        shadowMainLooper().idle();
        assertEquals(app.getString(R.string.msg_send_timeout), message());
        assertNull(showing(R.id.spinnerImageView));
        assertEquals("0", client(central.getAddress(), "isauth"));
        assertEquals("", prefs.getString("central_address", ""));
    }
}
