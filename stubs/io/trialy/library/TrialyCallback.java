// Stand-in for the Trialy trial service library (not served by any registry reachable here).
// A licence server is not rebuilt: this one always refuses. checkTrial and startTrial answer
// STATUS_REFUSED with no time remaining, so no trial ever runs.
package io.trialy.library;

public interface TrialyCallback {
    void onResult(int status, long timeRemaining, String sku);
}
