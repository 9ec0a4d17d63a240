/*
 * Posted after the empty-password error; it reopens the password prompt for the same device name
 * and address.
 */
package com.fennonex.immobilizer.activity;

class RetryOnEmpty
        implements Runnable
{
    final PasswordClickListener listener;

    RetryOnEmpty(PasswordClickListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.owner.showPasswordDialog(listener.deviceName, listener.address);
    }
}
