/*
 * Tests the app-lock password screens: setting a new password typed twice, changing it with the
 * old one first, and unlocking at start. The type helper clicks the pad keys and then waits for
 * the screen's check, and the stored password is read from the "immobilizer" preferences under
 * "password". Tries are counted down in the error text, and giving up or succeeding both lead to
 * the main screen.
 */
package com.fennonex.immobilizer.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennonex.immobilizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.fennonex.immobilizer.activity.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLockPasswordTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("immobilizer", Context.MODE_PRIVATE);

    /** Taps the keys of the digit pad ("d" is delete), then lets the screen check the entry. */
    private static void type(Activity screen, String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            screen.findViewById(key == 'd' ? R.id.key_delete
                    : screen.getResources().getIdentifier("key_" + key, "id", screen.getPackageName())).performClick();
        }
        // The screens check a full entry from a thread, 100 ms after the fourth digit.
        Thread.sleep(300);
        // Idling runs what the checking thread posted back to the main looper, so the asserts see
        // the screen's reaction.
        shadowMainLooper().idle();
    }

    /**
     * For example tries(wrong, count, 3) builds the wrong text, " 3 " and the count text, matching
     * the error line when three tries are left.
     */
    private String tries(int wrong, int count, int left) {
        return app.getString(wrong) + " " + left + " " + app.getString(count);
    }

    private void assertMainScreenOpensFrom(Activity screen) {
        // The main screen starts after a delay; two seconds of looper time covers it.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private SetLockPwdActivity openSetPassword(String whereIn) {
        return Robolectric.buildActivity(SetLockPwdActivity.class,
                new Intent(app, SetLockPwdActivity.class).putExtra("where_in", whereIn)).setup().get();
    }

    @Test
    public void aNewPasswordIsTypedTwiceAndAMismatchSaysSo() throws Exception {
        // With no where_in the screen sets a new password without asking for an old one.
        SetLockPwdActivity screen = openSetPassword(null);
        assertEquals(app.getString(R.string.text_pease_pease_set_password_want), text(screen, R.id.title_txt));
        type(screen, "1234");
        assertEquals(app.getString(R.string.repeat_password), text(screen, R.id.title_txt));
        // A mismatch leaves three tries and clears the entry, so the first box reads empty.
        type(screen, "1243");
        assertEquals(tries(R.string.text_password_set_matching, R.string.text_password_set_matching_count, 3), text(screen, R.id.error_txt));
        assertEquals("", text(screen, R.id.etPwdOne_setLockPwd));
        type(screen, "1234");
        assertEquals("1234", prefs.getString("password", ""));
        assertEquals(app.getString(R.string.text_password_set_successfully), ShadowToast.getTextOfLatestToast());
        assertMainScreenOpensFrom(screen);
    }

    @Test
    public void aFourthMismatchStartsTheNewPasswordOver() throws Exception {
        SetLockPwdActivity screen = openSetPassword(null);
        type(screen, "1234");
        // Mismatches one to three show 3, 2 and 1 tries left; the fourth reports failure and the
        // screen asks for a new password again.
        for (int left = 3; left > 0; left--) {
            type(screen, "1111");
            assertEquals(tries(R.string.text_password_set_matching, R.string.text_password_set_matching_count, left), text(screen, R.id.error_txt));
        }
        type(screen, "1111");
        assertEquals(app.getString(R.string.text_password_set_failed), text(screen, R.id.error_txt));
        type(screen, "5678");
        type(screen, "5678");
        assertEquals("5678", prefs.getString("password", ""));
    }

    @Test
    public void thePasswordIsChangedOldOneFirstWithTriesCountedDown() throws Exception {
        prefs.edit().putString("password", "1234").commit();
        // With where_in "home" the screen first asks for the current password.
        SetLockPwdActivity screen = openSetPassword("home");
        assertEquals(app.getString(R.string.enter_pwd), text(screen, R.id.title_txt));
        type(screen, "9999");
        // Two wrong old passwords leave two tries, so the count starts from three.
        type(screen, "9999");
        assertEquals(tries(R.string.text_original_password_set_matching, R.string.text_original_password_set_matching_count, 2), text(screen, R.id.error_txt));
        type(screen, "1234");
        assertEquals(app.getString(R.string.text_new_input_password), text(screen, R.id.title_txt));
        type(screen, "5678");
        // The first entry of the new password is not saved; only a matching repeat replaces it.
        assertEquals("1234", prefs.getString("password", ""));
        type(screen, "5678");
        assertEquals("5678", prefs.getString("password", ""));
        assertMainScreenOpensFrom(screen);
    }

    @Test
    public void aFourthWrongOldPasswordGivesUpAndKeepsIt() throws Exception {
        prefs.edit().putString("password", "1234").commit();
        SetLockPwdActivity screen = openSetPassword("home");
        // Four wrong old passwords end the change with a toast and the main screen, and the stored
        // password stays.
        for (int i = 0; i < 4; i++) type(screen, "9999");
        assertEquals(app.getString(R.string.text_seacher_waiting_moment), ShadowToast.getTextOfLatestToast());
        assertMainScreenOpensFrom(screen);
        assertEquals("1234", prefs.getString("password", ""));
    }

    @Test
    public void unlockingClearsAWrongPasswordAndOpensTheMainScreenOnTheRightOne() throws Exception {
        // input_password is the flag the splash sets before the unlock screen; a right entry
        // removes it.
        prefs.edit().putString("password", "1234").putBoolean("input_password", true).commit();
        Input_Password_Activity screen = Robolectric.buildActivity(Input_Password_Activity.class).setup().get();
        type(screen, "1111");
        // A wrong entry shows the mismatch text, empties the boxes and keeps the screen open.
        assertEquals(app.getString(R.string.matching_pwd), text(screen, R.id.error_txt));
        assertEquals("", text(screen, R.id.etPwdFour_setLockPwd));
        assertFalse(screen.isFinishing());
        // The pad: delete takes the last digit back, a fifth digit finds no box.
        type(screen, "15d2349");
        // The taps run 1, 5, delete, 2, 3, 4 and leave 1234, with the 9 dropped, which matches and
        // opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("input_password"));
    }
}
