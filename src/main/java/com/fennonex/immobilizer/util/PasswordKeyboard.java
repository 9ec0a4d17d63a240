/*
 * Turns taps on the activity's digit pad into text in a list of boxes that the screen hands over
 * later through setPwdBoxes. A digit goes into the first empty digit box, delete empties the last
 * filled one, and after either change updatePassword rewrites the final box from all the digit
 * boxes. Clicks that come before setPwdBoxes change nothing.
 */
package com.fennonex.immobilizer.util;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.fennonex.immobilizer.R;

import java.util.List;

/**
 * The digit pad of the password screens. It listens to the key_0 .. key_9 and key_delete views of
 * the activity. A digit fills the next empty one of the four boxes and the hidden fifth box,
 * which the screen reads, holds the digits of the four; delete takes the last digit back.
 */
public class PasswordKeyboard implements View.OnClickListener {
    /**
     * A key's index in this array is the digit it types, so the order must stay 0 to 9.
     */
    private static final int[] DIGIT_KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private List<EditText> pwdBoxes;

    /**
     * The layout must hold every key id; a missing one makes findViewById return null and the
     * setOnClickListener call throw.
     */
    public PasswordKeyboard(Activity activity) {
        for (int keyId : DIGIT_KEYS) {
            activity.findViewById(keyId).setOnClickListener(this);
        }
        activity.findViewById(R.id.key_delete).setOnClickListener(this);
    }

    /**
     * The four digit boxes, then the box that collects the whole password.
     */
    public void setPwdBoxes(List<EditText> pwdBoxes) {
        this.pwdBoxes = pwdBoxes;
    }

    @Override
    public void onClick(View v) {
        // Before setPwdBoxes there is no list to write into, so the click is dropped.
        if (pwdBoxes == null) {
            return;
        }
        // With the usual five boxes this is 4: boxes 0 to 3 take digits and box 4 is the collected
        // password.
        int digitBoxes = pwdBoxes.size() - 1;
        if (v.getId() == R.id.key_delete) {
            // Scanning from the end clears the rightmost filled box; if all are empty, delete does
            // nothing and the password box is left alone.
            for (int i = digitBoxes - 1; i >= 0; i--) {
                if (pwdBoxes.get(i).length() > 0) {
                    pwdBoxes.get(i).setText("");
                    updatePassword();
                    return;
                }
            }
            return;
        }
        for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
            if (DIGIT_KEYS[digit] != v.getId()) {
                continue;
            }
            // With all digit boxes full the tap is dropped, so after 1234 a further 9 leaves the
            // entry as 1234.
            for (int i = 0; i < digitBoxes; i++) {
                if (pwdBoxes.get(i).length() == 0) {
                    pwdBoxes.get(i).setText(String.valueOf(digit));
                    updatePassword();
                    return;
                }
            }
            return;
        }
    }

    /**
     * The last box holds the digits of the others. It is rebuilt rather than appended to, so it
     * starts over when the screen clears the digit boxes.
     */
    private void updatePassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < pwdBoxes.size() - 1; i++) {
            password.append(pwdBoxes.get(i).getText());
        }
        pwdBoxes.get(pwdBoxes.size() - 1).setText(password);
    }
}
