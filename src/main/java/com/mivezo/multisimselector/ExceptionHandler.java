package com.mivezo.multisimselector;

import android.content.Context;
import android.util.Log;

/**
 * Uncaught exceptions are logged and then the receiver registration check runs. Nothing is
 * rethrown or passed on here.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context ctx;

    public ExceptionHandler(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("ExceptionHandler", "uncaughtException", e);

        MultiSimSelector.isReceiverRegistered(ctx);
    }
}
