/*
 * A Runnable whose run does nothing, for calls that need one but no work.
 */
package com.fennonex.immobilizer.activity;

class EmptyRunnable implements Runnable {
    @Override
    public void run() {
    }
}
