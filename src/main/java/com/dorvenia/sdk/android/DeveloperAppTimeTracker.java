package com.dorvenia.sdk.android;

/**
 * Tracks the running time of the developer app.
 * It will have two states, one is START and another is STOP.
 * Based on the lifecycle of the developer app, this is called by the developer.
 * Note: Developer should maintain the correct pair of start & stop calls.
 */

class DeveloperAppTimeTracker {
    //Tracker class can have only two states to manage the app time.
    //On pause or stop of developer app, this state changed to STOP
    //On start of developer app, this state changed to START
    private enum APP_TIME_STATE {
        START,
        STOP
    }

    /**
     * Begins as STOP, so a stopAppTime before any start is ignored and the first real call must be
     * startAppTime.
     */
    private APP_TIME_STATE mState = APP_TIME_STATE.STOP;
    private DorveniaApiClient mBhulok;


    DeveloperAppTimeTracker(DorveniaApiClient bhulok){
        mBhulok = bhulok;

    }


    /** Starts the App time tracking.<br/>
     * Calls must be paired with {@link #stopAppTime()}.<br/>
     * <B>Note:</B> Calling this twice without stopping throws an exception.
     */
    synchronized void startAppTime() throws DorveniaException{
        DorveniaApiClient.logDebug("DeveloperAppTimeTracker: startAppTime");

        // A second start without a stop throws 505 instead of starting the shared timer twice.
        if(mState == APP_TIME_STATE.START){
            throw new DorveniaException(505,"Already startAppTime called, pair the stopAppTime");
        }

        mState = APP_TIME_STATE.START;

        AppTimeHandler.getInstance().startTimer(mBhulok);
    }

    /** Stops the App time tracking.<br/>
     * Calls must be paired with {@link #startAppTime()}.<br/>
     * <B>Note:</B> Calling this while already stopped does nothing.
     */
    synchronized void stopAppTime() throws DorveniaException{
        DorveniaApiClient.logDebug("DeveloperAppTimeTracker: stopAppTime");

        // Repeated stops are no-ops; only a START to STOP change reaches stopTimer.
        if(mState == APP_TIME_STATE.STOP){
            return;
        }
        mState = APP_TIME_STATE.STOP;

        AppTimeHandler.getInstance().stopTimer();

    }


}
