/*
 * Posted after the wrong-length error; it reopens the password prompt for the same device name and
 * address.
 */
package com.fennonex.immobilizer.activity;

class RetryOnBadLength
        implements Runnable
{
    final PasswordClickListener listener;

    RetryOnBadLength(PasswordClickListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        listener.owner.showPasswordDialog(this.listener.deviceName, this.listener.address);
    }
}
