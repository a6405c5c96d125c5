package com.dorvenia.sdk.android;

import android.app.Activity;
import android.util.Log;

/**
 * The appTime tracking helper object. onCreate is called when you want to track appTime and
 * onDestroy is called when you want to stop tracking and destroy the object at the end of
 * app's lifecycle.
 */
public class DorveniaAppTimeHelper {
    /**
     * Static and shared by all clients, so the last non-null tag passed to onCreate wins. It stays
     * null if no tag was ever given.
     */
    private static String mLogTag;

    /**
     * Create the Bhulok Library object. This should be done when the activity is about to be
     * created. Note that you have to call {@link DorveniaAppTimeHelper#onDestroy(DorveniaApiClient)}
     * to dispose the object at the end of the app's lifecycle.
     *
     * @param activity Calling activity
     * @param appPubKey Base64 encoded application public key
     * @param logTag Tag used for debug logging. Use null to keep debug logging disabled.
     * @return the created {@link DorveniaApiClient}
     */
    public static DorveniaApiClient onCreate(Activity activity, String appPubKey, String logTag) {
        // The client is only constructed here. Initialization happens in onResume.
        DorveniaApiClient ret = new DorveniaApiClient(activity, appPubKey);

        // Enable/Disable logging
        if (logTag != null) {
            mLogTag = logTag;
            ret.enableDebugLogging(mLogTag, true);
        }

        return ret;
    }

    /**
     * Initializes the object and starts tracking app time. This is equivalent to calling
     * {@link DorveniaApiClient#startAppTime()} after initialization, with exception handling
     * included for the caller's convenience. This method should be called when the activity is
     * displayed or resumed. Each call should be matched by a call to
     * {@link DorveniaAppTimeHelper#onPause(DorveniaApiClient)}.
     *
     * @param dorveniaApiClient The {@link DorveniaApiClient} object returned by
     *            {@link DorveniaAppTimeHelper#onCreate(Activity, String, String)} method
     */
    public static void onResume(final DorveniaApiClient dorveniaApiClient) {
        onResume(dorveniaApiClient, null);
    }

    /**
     * Initializes the object and starts tracking app time. This is equivalent to calling
     * {@link DorveniaApiClient#startAppTime()} after initialization, with exception handling
     * included for the caller's convenience. This method should be called when the activity is
     * displayed or resumed. Each call should be matched by a call to
     * {@link DorveniaAppTimeHelper#onPause(DorveniaApiClient)}.
     *
     * @param dorveniaApiClient The {@link DorveniaApiClient} object returned by
     *            {@link DorveniaAppTimeHelper#onCreate(Activity, String, String)} method
     * @param listener The listener to be called when initialized. Can be null if you don't want to
     *            listen for initialization.
     */
    public static void onResume(final DorveniaApiClient dorveniaApiClient,
            final DorveniaApiClient.OnInitializeListener listener) {
        // A null client is ignored, and the listener is never called.
        if (dorveniaApiClient == null) {
            return;
        }

        // Initialization is repeated on every resume. App time starts only after a successful
        // result.
        dorveniaApiClient.initialize(new DorveniaApiClient.OnInitializeListener() {
            @Override
            public void onInitializeFinished(DorveniaResult result) {
                Log.d(mLogTag, "onInitializeFinished result: " + result);

                if (listener != null) {
                    // The caller's listener runs before startAppTime, so it sees the result before
                    // tracking begins.
                    listener.onInitializeFinished(result);
                }

                if (result.isSuccess()) {
                    try {
                        dorveniaApiClient.startAppTime();
                    } catch (DorveniaException e) {
                        // A failure to start tracking is only logged and never reaches the caller.
                        Log.wtf(mLogTag, e);
                    }
                }
            }
        });
    }

    /**
     * Stops tracking app time. Should be called when the activity is paused, once for every
     * call to {@link DorveniaAppTimeHelper#onResume(DorveniaApiClient, DorveniaApiClient.OnInitializeListener)}.
     */
    public static void onPause(DorveniaApiClient dorveniaApiClient) {
        if (dorveniaApiClient != null) {
            try {
                dorveniaApiClient.stopAppTime();
            } catch (DorveniaException e) {
                // As in onResume, stop failures are logged instead of thrown.
                Log.wtf(mLogTag, e);
            }
        }
    }

    /**
     * Disposes the object once it is no longer needed.
     */
    public static void onDestroy(DorveniaApiClient dorveniaApiClient) {
        if (dorveniaApiClient != null) {
            dorveniaApiClient.dispose();
        }
    }
}
