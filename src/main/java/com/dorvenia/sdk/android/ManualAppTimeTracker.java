/*
 * Starts and stops app-time tracking by hand through the shared AppTimeHandler singleton, and
 * keeps a START/STOP state. Both methods are synchronized on the tracker. A stop before any start,
 * or a second stop, returns without touching the timer.
 */
package com.dorvenia.sdk.android;

class ManualAppTimeTracker {
    private DorveniaApiClient mBhulok;
    private APP_TIME_STATE mState = APP_TIME_STATE.STOP;

    private enum APP_TIME_STATE {
        START, STOP;
    }

    ManualAppTimeTracker(DorveniaApiClient bhulok) {
        mBhulok = bhulok;
    }

    /**
     * The state is not checked, so each call starts the timer again, even when already started.
     */
    synchronized void startAppTime() {
        DorveniaApiClient.logDebug("ManualAppTimeTracker: startAppTime");
        mState = APP_TIME_STATE.START;
        AppTimeHandler.getInstance().startTimer(mBhulok);
    }

    synchronized void stopAppTime() {
        DorveniaApiClient.logDebug("ManualAppTimeTracker: stopAppTime");
        // Guards against stopping a timer this tracker never started.
        if(mState == APP_TIME_STATE.STOP ) {
            return;
        }
        
        mState = APP_TIME_STATE.STOP;
        AppTimeHandler.getInstance().stopTimer();
    }
}
