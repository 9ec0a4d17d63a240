/*
 * Posted after the blank-after-trim error; it reopens the password prompt for the same device name
 * and address.
 */
package com.fennonex.immobilizer.activity;

class RetryOnBlank
        implements Runnable
{
    final PasswordClickListener listener;

    RetryOnBlank(PasswordClickListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.owner.showPasswordDialog(listener.deviceName, listener.address);
    }
}
