/*
 * High-priority variant whose priority value comes from the receiver_priority_high integer
 * resource.
 */
package com.mivezo.multisimselector;

public class DialerReceiverHigh extends DialerReceiver {

    @Override
    public int getPriotity() {
        return MultiSimSelector.getAppContext().getResources().getInteger(R.integer.receiver_priority_high);
    }

}
