// Stand-in for the Trialy trial service library (not served by any registry reachable here).
// A licence server is not rebuilt: this one always refuses. checkTrial and startTrial answer
// STATUS_REFUSED with no time remaining, so no trial ever runs.
package io.trialy.library;

import android.content.Context;
import android.util.Log;

public class Trialy {
    private static final int STATUS_REFUSED = 0;
    private boolean logging;

    public Trialy(Context context, String appKey) {
    }

    public void enableLogging() {
        logging = true;
    }

    public void clearLocalCache(String sku) {
    }

    public void checkTrial(String sku, TrialyCallback callback) {
        refuse("checkTrial", sku, callback);
    }

    public void startTrial(String sku, TrialyCallback callback) {
        refuse("startTrial", sku, callback);
    }

    public void recordConversion(String sku, TrialyCallback callback) {
        refuse("recordConversion", sku, callback);
    }

    public static String getStatusMessage(int status) {
        return status == STATUS_REFUSED ? "refused: no trial service in this build" : "unknown status " + status;
    }

    private void refuse(String call, String sku, TrialyCallback callback) {
        if (logging) {
            Log.i("Trialy", call + " " + sku + ": " + getStatusMessage(STATUS_REFUSED));
        }
        callback.onResult(STATUS_REFUSED, 0, sku);
    }
}
