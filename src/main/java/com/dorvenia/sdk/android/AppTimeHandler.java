/*
 * Meters foreground time in one-minute chunks on a dedicated background looper thread. startTimer
 * stores the client and the start time, then queues a tick 60 s out. Each tick runs on that
 * thread: while the client's activity has window focus, it reports a full minute and requeues
 * itself; once focus is gone, it falls through to stopTimer. stopTimer reports the seconds since
 * the last start or tick and drops the client. The client reference and start time are shared
 * between the callers and the tick handler.
 */
package com.dorvenia.sdk.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

class AppTimeHandler extends HandlerThread {
   
	private DorveniaApiClient mApiClient;
    private static final int CONSUME_INTERVAL = 60000;
    private Handler mHandler;
    private long mStartTime;
    /**
     * Eager singleton: the thread starts when the class is first loaded and serves every caller.
     */
    private static final AppTimeHandler mAppTimeHandler = new AppTimeHandler();
    private final static int MSG_TRACK_CONSUME = 101;
    
    
    private AppTimeHandler() {
        super("AppTimeTracker");
        // start() must come before getLooper(), because the looper only exists once the thread is
        // running.
        start();
        mHandler = new MyHandler(getLooper());
    }

    static AppTimeHandler getInstance() {
        return mAppTimeHandler;
    }

    private class MyHandler extends Handler {
        MyHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRACK_CONSUME:
                    // A tick that finds no client (after stopTimer or disposal) does nothing and
                    // does not requeue, which ends the loop.
                    if (mApiClient != null && mApiClient.mActivity != null) {
                        DorveniaApiClient.logDebug("AppTimeHandler: has window focus: " + mApiClient.mActivity.hasWindowFocus());

                        if (mApiClient.mActivity.hasWindowFocus()) {
                            // The start time is reset on every focused tick, so stopTimer reports
                            // only the seconds since the last full interval.
                            mStartTime = System.currentTimeMillis();
                            // 60000 / 1000 = 60 seconds are reported for each focused tick.
                            reportConsume(CONSUME_INTERVAL / 1000);
                            // Clearing before requeueing keeps exactly one tick pending.
                            mHandler.removeMessages(MSG_TRACK_CONSUME);
                            sendEmptyMessageDelayed(MSG_TRACK_CONSUME, CONSUME_INTERVAL);
                        } else {
                            // Losing focus ends the loop: the partial time is reported and the
                            // client is cleared, so no later tick reports.
                            stopTimer();
                        }
                    }

                    break;
            }
        }
    }

    private void reportConsume(int time) {
        if (mApiClient != null) {
            mApiClient.consume(".apptime", time, new DorveniaApiClient.OnConsumeListener() {
                @Override
                public void onConsumeFinished(DorveniaResult result) {
                	DorveniaApiClient.logDebug("AppTimeHandler: consume onConsumeFinished result: " + result);

                    // A disposed or uninitialized client cancels pending ticks and is dropped, so
                    // no further minutes are reported to it.
                    if (result.getResponse() == DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED
                            || result.getResponse() == DorveniaResult.RESULT_ERROR_OBJECT_NOT_INITIALIZED) {
                        // Cancel everything
                        mHandler.removeMessages(MSG_TRACK_CONSUME);
                        mApiClient = null;
                    }
                }
            });
        }
    }

    void startTimer(DorveniaApiClient client) {
    	DorveniaApiClient.logDebug("AppTimeHandler: startTimer");
        mApiClient = client;
        mStartTime = System.currentTimeMillis();
        // Clearing first keeps a single pending tick when startTimer is called repeatedly, for
        // example on every resume.
        mHandler.removeMessages(MSG_TRACK_CONSUME);
        mHandler.sendEmptyMessageDelayed(MSG_TRACK_CONSUME, CONSUME_INTERVAL);
    }

    void stopTimer() {
    	DorveniaApiClient.logDebug("AppTimeHandler: stopTimer");
        mHandler.removeMessages(MSG_TRACK_CONSUME);
        long endTime = System.currentTimeMillis();
        // Example: a start time of 1000 ms and an end time of 46500 ms give 45500 / 1000 = 45
        // seconds, with the remainder truncated.
        int timeConsumed = (int) ((endTime - mStartTime) / 1000);
        // reportConsume skips when the client is null, so a second stopTimer in a row reports
        // nothing.
        reportConsume(timeConsumed);
        mApiClient = null;
    }
}
