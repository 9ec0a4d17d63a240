/*
 * Robolectric tests of the device-management list on VehicleActivity, with two simulated centrals
 * paired and in range. Title colour tells them apart: green is the connected central, gray any
 * other. Tapping a row writes that central's address, type and password to the preferences. The
 * edit menu renames a central or deletes it, and deleting the chosen central hands the choice to
 * the other one, then to none. Rows are found by their address text because titles change when a
 * central is renamed.
 */
package com.fennonex.immobilizer.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennonex.host.Host;
import com.fennonex.host.SimulatedCentral;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.service.LocalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ManageCentralsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
    private final SimulatedCentral car = new SimulatedCentral("AM7000BLE", "C0:FF:EE:00:00:01", "123456");
    /**
     * Each simulated central takes a name, an address and a password. The name is the title its
     * row shows until it is renamed.
     */
    private final SimulatedCentral van = new SimulatedCentral("SN2800BLE", "C0:FF:EE:00:00:02", "ABCDEF");
    private ActivityController<VehicleActivity> screen;

    /** Two centrals paired, as pairing stores them, the van, then the car, the paired one; device management open. */
    @Before
    public void openDeviceManagement() throws Exception {
        // Paused AsyncTasks now run their background work inline on the calling thread. Work
        // started by a click therefore finishes before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Steps.pair(van, "01", "ABCDEF");
        // The car is paired last, so it is the chosen central. The type codes passed here, "01"
        // and "00", are what the tests later read back as central_type.
        Steps.pair(car, "00", "123456");
        car.comeInRange();
        van.comeInRange();
        LocalService service = Host.setUp();
        screen = Robolectric.buildActivity(VehicleActivity.class).setup();
        // The scan starts only after the screen is resumed. The idle then delivers what the scan
        // posts to the main looper.
        service.startScan();
        shadowMainLooper().idle();
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
        // Timers are stopped on the instance only after it is fully torn down.
        Steps.stopTimers(screen.get());
    }

    /** The list row of that central, or null. */
    private View row(SimulatedCentral central) {
        ListView list = (ListView) screen.get().findViewById(R.id.paiedlist);
        // Robolectric does no layout pass, so the ListView has no child views until populateItems
        // builds them from the adapter. Without this, getChildCount is 0.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView address = (TextView) list.getChildAt(i).findViewById(R.id.addresstxt);
            if (address.getText().toString().equals(central.getAddress())) return list.getChildAt(i);
        }
        // A null result lets the delete test assert that the row is gone. title() would throw on
        // it instead.
        return null;
    }

    private TextView title(SimulatedCentral central) {
        return (TextView) row(central).findViewById(R.id.clienttitle);
    }

    /** Edit, then a button of the menu; the dialog it opens, if any. */
    private AlertDialog menu(SimulatedCentral central, int button) {
        row(central).findViewById(R.id.child_btn_edit).performClick();
        // The edit button opens a menu dialog. In these tests its positive button means rename and
        // its neutral button means delete. The latest dialog is looked up again after the idle, so
        // the caller gets whatever that button opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowMainLooper().idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rename(SimulatedCentral central, String name) {
        AlertDialog dialog = menu(central, AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.titlename_edit)).setText(name);
        // In the rename dialog it is the negative button that applies the name, and the assertions
        // below rely on that.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
    }

    @Test
    public void theConnectedOneIsGreenAndATapMakesAnotherThePairedCentral() {
        assertEquals(Color.GREEN, title(car).getCurrentTextColor());
        assertEquals(Color.GRAY, title(van).getCurrentTextColor());
        // Tapped while it is away, the van is connected when it comes back.
        van.goOutOfRange();
        row(van).performClick();
        shadowMainLooper().idle();
        assertEquals(van.getAddress(), prefs.getString("central_address", ""));
        assertEquals("01", prefs.getString("central_type", ""));
        // Choosing a central stores its address, its type code and its password, all three.
        assertEquals("ABCDEF", prefs.getString("central_pwd", ""));
        // The car turns gray as soon as it stops being the chosen central, even though it is still
        // in range.
        assertEquals(Color.GRAY, title(car).getCurrentTextColor());
        van.comeInRange();
        shadowMainLooper().idle();
        // Once the van comes back in range it connects without another tap.
        assertEquals(Color.GREEN, title(van).getCurrentTextColor());
        assertEquals(Color.GRAY, title(car).getCurrentTextColor());
    }

    @Test
    public void renameRefusesABlankName() {
        rename(car, "   ");
        assertEquals(app.getString(R.string.text_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        // A name made only of spaces counts as empty: a toast appears and the title keeps the
        // central's name.
        assertEquals("AM7000BLE", title(car).getText().toString());
        rename(car, "Blue car");
        assertEquals("Blue car", title(car).getText().toString());
        // A rename changes only its own row.
        assertEquals("SN2800BLE", title(van).getText().toString());
    }

    @Test
    public void deletingThePairedCentralHandsOnToAnotherThenToNone() {
        // Neutral is delete. The car is the chosen central, so deleting it must move the choice to
        // the van.
        menu(car, AlertDialog.BUTTON_NEUTRAL);
        assertNull(row(car));
        assertEquals(van.getAddress(), prefs.getString("central_address", ""));
        assertEquals("ABCDEF", prefs.getString("central_pwd", ""));
        assertEquals("01", prefs.getString("central_type", ""));
        assertEquals(Color.GREEN, title(van).getCurrentTextColor());

        menu(van, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, ((ListView) screen.get().findViewById(R.id.paiedlist)).getCount());
        // The default here is null, so these assertions prove the keys were set to "" rather than
        // removed.
        assertEquals("", prefs.getString("central_address", null));
        assertEquals("", prefs.getString("central_type", null));
    }
}
