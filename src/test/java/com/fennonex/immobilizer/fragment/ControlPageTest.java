/*
 * Runs the main screen's control page against a SimulatedCentral paired as type "00" or "01". Each
 * button is checked three ways: the loading dialog opens and closes, the central's state changes,
 * and a sent row for the command appears among the provider's central command rows. Each test
 * calls open first and stopTimers after, since the page's timers run on threads of their own. pass
 * moves real time and the looper's clock together, so those timers and the queued sends advance in
 * step. Refusal, timeout and no-central cases are checked through the warning dialog's text.
 */
package com.fennonex.immobilizer.fragment;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.TextView;

import com.fennonex.headsup.database.ProviderContract.CentralCommandColumns;
import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.Location_Activity;
import com.fennonex.immobilizer.activity.MainActivity;
import com.fennonex.immobilizer.activity.Steps;
import com.fennonex.immobilizer.util.CommandCodec;
import com.fennonex.progressdialog.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static com.fennonex.immobilizer.activity.Steps.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The control pages with a paired simulated central: AM_Eight_Thousand_Fragment for a type "00"
 * one, SN_Tow_Seven_Zeno_Fragment for a type "01" one. Their timers run in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SimulatedCentral central;
    private MainActivity main;

    /** The central paired as VehicleActivity stores it after the right password, then the main screen. */
    private void open(String name, String type) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.setUp();
        central = new SimulatedCentral(name, "C0:FF:EE:00:00:04", "123456");
        // The central is in range before the main screen opens, so its scan connects within
        // pass(1); the enabled panic button shows that it did.
        central.comeInRange();
        Steps.pair(central, type, "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1);
        assertTrue(main.findViewById(R.id.imageButton_panic).isEnabled());
    }

    @After
    public void stopTimers() {
        // Cancels the main screen's timers, which run on their own threads.
        Steps.stopTimers(main);
    }

    @Test
    public void typeZeroPageSendsEachCommandAndClosesTheProgressOnTheAnswer() throws Exception {
        open("AM7000BLE", "00");
        // A row of another address with the same send code; otherCentralRows checks after the loop
        // that this page neither removed it nor added another.
        otherCentralSent("08");
        // Button, expected command byte and armed state after it, index by index: silent arm 0x05
        // arms, and the emergency override 0x3d after it leaves the central disarmed. Panic comes
        // twice, so a command that already has a sent row is sent again.
        int[] buttons = {R.id.control_arm, R.id.control_disarm, R.id.control_silent_arm, R.id.imageButton_emergency_overr,
                R.id.control_silent_disarm, R.id.control_trunk_release, R.id.imageButton_panic, R.id.imageButton_panic};
        int[] commands = {0x01, 0x02, 0x05, 0x3d, 0x04, 0x03, 0x08, 0x08};
        boolean[] armed = {true, false, true, false, false, false, false, false};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertTrue(progress());
            // 0.3 s is enough for the simulated answer to close the progress.
            pass(0.3);
            assertFalse(progress());
            assertEquals(commands[i], sent(commands[i]));
            assertEquals(armed[i], central.isArmed());
        }
        assertEquals(1, otherCentralRows());
        // The two buttons that ask first: no sends nothing, and yes switches both on.
        confirm(R.id.imageButton_anticarjack, R.string.text_no);
        confirm(R.id.imageButton_valet, R.string.text_no);
        assertFalse(central.isAntiCarjacking() || central.isValet());
        confirm(R.id.imageButton_anticarjack, R.string.text_yes);
        confirm(R.id.imageButton_valet, R.string.text_yes);
        assertTrue(central.isAntiCarjacking() && central.isValet());
        assertNull(warning());
    }

    @Test
    public void statusQueryShowsWhatTheCentralHolds() throws Exception {
        open("AM7000BLE", "00");
        // Fields in the order that status() reads them.
        assertEquals("Disarmed Unlocked Off Valet Off Off", status());
        tap(R.id.control_arm);
        pass(0.3);
        confirm(R.id.imageButton_anticarjack, R.string.text_yes);
        confirm(R.id.imageButton_valet, R.string.text_yes);
        assertEquals("Armed Locked On Valet On On", status());
    }

    @Test
    public void typeZeroPageWarnsOnRefusalTimeoutAndNoCentral() throws Exception {
        open("AM7000BLE", "00");
        central.refuse(true);
        tap(R.id.control_arm);
        // A refusal closes the progress within 0.3 s and shows the operation result warning, which
        // has closed by 2.1 s; the central stays disarmed.
        pass(0.3);
        assertFalse(progress());
        assertTrue(warning().contains(app.getString(R.string.text_event_operation_result)));
        assertFalse(central.isArmed());
        pass(2.1);
        assertNull(warning());
        central.refuse(false);
        tap(R.id.control_arm);
        // With the central gone right after the tap, the progress still shows at 3 s, and the
        // timeout warning has replaced it by 5.5 s.
        central.goOutOfRange();
        pass(3);
        assertTrue(progress());
        assertNull(warning());
        pass(2.5);
        assertFalse(progress());
        assertTrue(warning().contains(app.getString(R.string.msg_send_timeout)));
        pass(2.1);
        // Now the page knows no central is connected: it warns at once and opens no progress.
        tap(R.id.control_disarm);
        assertFalse(progress());
        assertTrue(warning().contains(app.getString(R.string.txt_equipment_msg)));
    }

    @Test
    public void statusQueryWithNoAnswerTimesOutWithoutTheStatus() throws Exception {
        open("AM7000BLE", "00");
        tap(R.id.control_status_query);
        central.goOutOfRange();
        pass(5.5);
        assertFalse(progress());
        assertTrue(warning().contains(app.getString(R.string.msg_send_timeout)));
        // A timed-out query never opens the status dialog.
        assertNull(statusDialog());
    }

    /** A type "01" central connected while the page for an empty type, the type "00" one, shows. */
    @Test
    public void typeZeroPageRefusesSilentCommandsToATypeOneCentral() throws Exception {
        // An empty type selects the type "00" page even though the central that connects is a type
        // "01" one.
        open("SN2800BLE", "");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof AM_Eight_Thousand_Fragment);
        tap(R.id.control_silent_arm);
        assertTrue(warning().contains(app.getString(R.string.txt_whether_support_ble)));
        pass(2.1);
        tap(R.id.control_silent_disarm);
        assertTrue(warning().contains(app.getString(R.string.txt_whether_support_ble)));
        pass(0.3);
        assertFalse(progress());
        // Neither silent code was written as sent.
        assertEquals(-1, sent(0x05));
        assertEquals(-1, sent(0x04));
    }

    @Test
    public void typeOnePageSendsItsCommandsAndOpensTheLocation() throws Exception {
        open("SN2800BLE", "01");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof SN_Tow_Seven_Zeno_Fragment);
        confirm(R.id.imageButton_anticarjack, R.string.text_no);
        confirm(R.id.imageButton_valet, R.string.text_no);
        assertFalse(central.isAntiCarjacking() || central.isValet());
        confirm(R.id.imageButton_anticarjack, R.string.text_yes);
        confirm(R.id.imageButton_valet, R.string.text_yes);
        assertTrue(central.isAntiCarjacking() && central.isValet());
        otherCentralSent("08");
        // Panic, override, panic: the second panic is sent while a sent "08" row already exists.
        for (int command : new int[] {0x08, 0x3d, 0x08}) {
            tap(command == 0x08 ? R.id.imageButton_panic : R.id.imageButton_emergency_overr);
            assertTrue(progress());
            pass(0.3);
            assertFalse(progress());
            assertEquals(command, sent(command));
        }
        // After these sends, anti-carjacking, which was switched on above, is off again.
        assertFalse(central.isAntiCarjacking());
        assertEquals(1, otherCentralRows());
        assertNull(warning());
        tap(R.id.imageButton_request);
        // Only the start of Location_Activity is checked, through the started intent's class; that
        // screen isn't opened.
        assertEquals(Location_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typeOnePageWarnsOnRefusalTimeoutAndNoCentral() throws Exception {
        open("SN2800BLE", "01");
        central.refuse(true);
        tap(R.id.imageButton_panic);
        pass(0.3);
        assertFalse(progress());
        assertTrue(warning().contains(app.getString(R.string.text_event_operation_result)));
        pass(2.1);
        central.refuse(false);
        tap(R.id.imageButton_emergency_overr);
        central.goOutOfRange();
        pass(3);
        assertTrue(progress());
        pass(2.5);
        assertFalse(progress());
        assertTrue(warning().contains(app.getString(R.string.msg_send_timeout)));
        pass(2.1);
        tap(R.id.imageButton_panic);
        assertTrue(warning().contains("Equipment is not connected !"));
    }

    /** Time passes on the app's clock and in real time, for the pages' timers. */
    private static void pass(double seconds) throws InterruptedException {
        // Steps of 100 ms, each a real sleep for the timer threads and an equal advance of the
        // looper's clock; pass(1.5) makes 15 steps.
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(100);
            shadowMainLooper().idleFor(Duration.ofMillis(100));
        }
    }

    /** A tap; what it queues is sent when time passes. */
    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /** Taps a button that asks first and answers it; yes sends, and the answer closes the progress. */
    private void confirm(int id, int answer) throws Exception {
        tap(id);
        assertTrue(warning().contains(app.getString(R.string.txt_weather_send_command)));
        // Uses press rather than tap, because the send waits for pass, so the progress can be
        // checked first.
        Steps.press(app.getString(answer));
        // Progress shows only after yes.
        assertEquals(answer == R.string.text_yes, progress());
        pass(0.3);
        assertFalse(progress());
        assertNull(warning());
    }

    private static boolean progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    private static Dialog statusDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The status dialog is recognised by its arm/disarm value view, not by its class.
            if (dialog.isShowing() && dialog.findViewById(R.id.arm_disarm__status_value_txt) != null) return dialog;
        }
        return null;
    }

    /** Queries the status: arm/disarm, lock, anti-carjacking, valet and immobilizer as shown; then closes it. */
    private String status() throws Exception {
        tap(R.id.control_status_query);
        assertTrue(progress());
        // 1.5 s gives the status answer time to arrive and close the progress.
        pass(1.5);
        assertFalse(progress());
        Dialog dialog = statusDialog();
        if (dialog == null) fail("no status shown");
        String shown = "";
        for (int id : new int[] {R.id.arm_disarm__status_value_txt, R.id.lock_unlock_status_value_txt,
                R.id.anti_carjacking_on_off_value_txt, R.id.valet_on_off_value_txt, R.id.immobilizer_on_value_txt}) {
            // Texts are joined by single spaces, giving for example "Disarmed Unlocked Off Valet
            // Off Off".
            shown += (shown.isEmpty() ? "" : " ") + ((TextView) dialog.findViewById(id)).getText();
        }
        // A click on the body closes the status dialog, so the next query opens a fresh one.
        dialog.findViewById(R.id.bodylayout).performClick();
        return shown;
    }

    /** Another central's row for this send code, as its own page left it. */
    private void otherCentralSent(String command) {
        ContentValues values = new ContentValues();
        values.put(CentralCommandColumns.sendCommand, command);
        // The other central's address, which otherCentralRows counts by.
        values.put(CentralCommandColumns.bleClientAddress, "C0:FF:EE:00:00:09");
        app.getContentResolver().insert(CentralCommandColumns.contentUri, values);
    }

    private int otherCentralRows() {
        Cursor cursor = app.getContentResolver().query(CentralCommandColumns.contentUri, null,
                CentralCommandColumns.bleClientAddress + "=?", new String[] {"C0:FF:EE:00:00:09"}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** The command byte of the frame written for this command, or -1 when none was. */
    private int sent(int command) {
        // Selects rows whose send code is the command as two lowercase hex digits, 0x3d as "3d",
        // and whose isSendStatus is "1".
        Cursor cursor = app.getContentResolver().query(CentralCommandColumns.contentUri, null,
                CentralCommandColumns.sendCommand + "=? and " + CentralCommandColumns.isSendStatus + "=?",
                new String[] {String.format("%02x", command), "1"}, null);
        try {
            // The first such row's frame is decoded, and its fourth byte, read unsigned, is the
            // command byte; no row gives -1.
            return cursor.moveToNext() ? CommandCodec.decode(cursor.getBlob(cursor.getColumnIndex(CentralCommandColumns.commandMessage)))[3] & 0xFF : -1;
        } finally {
            cursor.close();
        }
    }
}
