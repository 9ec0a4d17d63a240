/*
 * Checks the central password typed into the device prompt and, if it passes, asks the owning
 * VehicleActivity to start authentication for the chosen address. It reads the prompt's name and
 * password fields from the owner, writes the chosen name and a new Vehicle holding the password
 * back onto it, and sends what=2 with the address to the owner's message handler. Each failed
 * check shows a 3-second message and schedules one of the Retry runnables, which reopens the
 * prompt after 3 seconds.
 */
package com.fennonex.immobilizer.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.entity.Vehicle;

class PasswordClickListener implements View.OnClickListener {


    final VehicleActivity owner;

    final String deviceName;

    PasswordClickListener(VehicleActivity owner,String deviceName,String address)
    {
        this.owner = owner;
        this.deviceName = deviceName;
        this.address = address;
    }

    final String address;

    public void onClick(View view)
    {
        String password = owner.passwordEdit.getText().toString();
        // An empty name field falls back to the device name passed in, so the database update in
        // the handler stores that name instead.
        owner.bleName = owner.blueNameEdit.getText().toString();
        if(TextUtils.isEmpty(owner.bleName)){
            owner.bleName = deviceName;
        }
        // This tests the raw text before trimming, so a whitespace-only entry passes here and is
        // caught by the next check.
        if (TextUtils.isEmpty(password))
        {
            owner.showMessageDialog(owner.getResources().getString(R.string.text_password_can_not_empty));
            owner.messageHandler.postDelayed(new RetryOnEmpty(this), 3000L);
            return;
        }
        String central_pwd = owner.passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(central_pwd.trim()))
        {
            owner.showMessageDialog(owner.getResources().getString(R.string.text_correct_password));
            owner.messageHandler.postDelayed(new RetryOnBlank(this), 3000L);
            return;
        }
        // Any trimmed length other than exactly six is rejected, for example "12345" or "1234567".
        if ((central_pwd.trim().length() > 6) || (central_pwd.trim().length() < 6))
        {
            owner.showMessageDialog(owner.getResources().getString(R.string.text_type_password_six_figures));
            owner.messageHandler.postDelayed(new RetryOnBadLength(this), 3000L);
            return;
        }
        // The shared static vehicle is replaced before the character check, so a password rejected
        // below still becomes the current one.
        owner.currentVehicle = new Vehicle();
        owner.currentVehicle.setPwd(central_pwd);
        char digit1 = central_pwd.charAt(0);
        char digit2 = central_pwd.charAt(1);
        char digit3 = central_pwd.charAt(2);
        char digit4 = central_pwd.charAt(3);
        char digit5 = central_pwd.charAt(4);
        char digit6 = central_pwd.charAt(5);
        // Each character must appear in owner.hexDigits, which holds only 0-9 and uppercase A-F,
        // so "12AB9F" passes and "12ab9f" fails.
        if ((owner.hexDigits.indexOf(digit1) == -1) || (owner.hexDigits.indexOf(digit2) == -1) || (owner.hexDigits.indexOf(digit3) == -1) || (owner.hexDigits.indexOf(digit4) == -1) || (owner.hexDigits.indexOf(digit5) == -1) || (owner.hexDigits.indexOf(digit6) == -1))
        {
            owner.showMessageDialog(owner.getResources().getString(R.string.text_input_correct_password));
            owner.messageHandler.postDelayed(new RetryOnBadChars(this), 3000L);
            return;
        }
        // The handler reads the password from currentVehicle, so this message carries only the
        // address.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("address", address);
        msg.what = 2;
        msg.setData(data);
        owner.messageHandler.sendMessage(msg);
    }

}
