package com.mivezo.multisimselector;

import android.content.Context;
import android.util.Log;

/**
 * Uncaught exceptions are logged, the receiver registration check runs, and the exception is
 * passed on to the handler that was the default before this one.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context ctx;
    private Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public ExceptionHandler(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("ExceptionHandler", "uncaughtException", e);

        MultiSimSelector.isReceiverRegistered(ctx);
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
