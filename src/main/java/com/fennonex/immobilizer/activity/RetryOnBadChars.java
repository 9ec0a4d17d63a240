/*
 * Posted after the non-hex-character error; it reopens the password prompt for the same device
 * name and address.
 */
package com.fennonex.immobilizer.activity;

class RetryOnBadChars
        implements Runnable
{
    final PasswordClickListener listener;

    RetryOnBadChars(PasswordClickListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.owner.showPasswordDialog(listener.deviceName, listener.address);
    }
}
