/*
 * Low-priority variant that reports a fixed priority value of -999.
 */
package com.mivezo.multisimselector;

public class DialerReceiverLow extends DialerReceiver {

    @Override
    public int getPriotity() {
        return -999;
    }
}
