/*
 * Tracks app time automatically through application-wide activity lifecycle callbacks once a
 * client initializes. start builds and initializes a client from the given activity. Only on
 * success does it register the callbacks, set the live-activity count to one and start the shared
 * timer. Afterwards each resume starts the AppTimeHandler timer with the current client and each
 * pause stops it, so time accrues per foreground stretch. Created and destroyed activities move
 * the count: the client is disposed when it reaches zero and rebuilt on the next creation.
 */
package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

@SuppressLint("NewApi")
class AutoAppTimeTracker implements Application.ActivityLifecycleCallbacks {
    
	/**
	 * Static state shared by every callback and by start and stop; one tracker exists per process.
	 */
	private static DorveniaApiClient mApiClient;
    private static AutoAppTimeTracker mInstance;
    private static String mBase64AppPubKey;
    /** Activities alive since tracking started, the one that started it included. */
    private static int mLiveActivities;

    private AutoAppTimeTracker() {
        // Private constructor
    }

    public static void start(final Activity activity, String base64AppPublicKey) {
    	DorveniaApiClient.logDebug("AutoAppTimeTracker: Starting activity lifecycle callbacks");
        // Once a tracker is registered, later start calls are no-ops.
        if (mInstance != null) {
        	DorveniaApiClient.logDebug("Already initilized, returning.");
            return;
        }
        mBase64AppPubKey = base64AppPublicKey;
        mApiClient = new DorveniaApiClient(activity, base64AppPublicKey);
        mApiClient.initialize(new DorveniaApiClient.OnInitializeListener() {
            @Override
            public void onInitializeFinished(DorveniaResult result) {
                if (result.isSuccess()) {
                    // Register activity life cylce callback
                    mInstance = new AutoAppTimeTracker();
                    // The count starts at one because the activity passed to start already exists
                    // and its creation callback was never seen.
                    mLiveActivities = 1;
                    // Registering on the application makes the callbacks fire for every activity,
                    // not just this one.
                    activity.getApplication().registerActivityLifecycleCallbacks(mInstance);
                    
                    AppTimeHandler.getInstance().startTimer(mApiClient);
                } else {
                	DorveniaApiClient.logError("Bhulok initialization failed");
                }
            }
        });
    }

    public static void stop(Activity activity) {
    	DorveniaApiClient.logDebug("Stopping activity lifecycle callbacks");
        if (mInstance != null) {
            // Unregistering first means no further callbacks touch the fields that are cleared
            // below.
            activity.getApplication().unregisterActivityLifecycleCallbacks(mInstance);
            
            if (mApiClient != null) {
                mApiClient.dispose();
            }
            mApiClient = null;
            mInstance = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    	DorveniaApiClient.logDebug("onActivitySaveInstanceState:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    	DorveniaApiClient.logDebug("onActivityCreated:" + activity.getLocalClassName());
    	// Counted before the client check, so the count stays balanced with onActivityDestroyed
    	// whether or not a client exists.
    	mLiveActivities++;
    	
        // onActivityDestroyed disposes and clears the client with the last activity. The next
        // created activity builds a new client bound to itself.
        if (mApiClient == null) {
            // The new client is bound to this activity. Its initialize result is only logged, so
            // the resume that follows hands the timer a client that may still be initializing.
            mApiClient = new DorveniaApiClient(activity, mBase64AppPubKey);
            mApiClient.initialize(new DorveniaApiClient.OnInitializeListener() {
                @Override
                public void onInitializeFinished(DorveniaResult result) {
                    if (result.isSuccess()) {
                    	DorveniaApiClient.logDebug("Bhulok initialization successful");
                    } else {
                    	DorveniaApiClient.logDebug("Bhulok initialization failed");
                    }
                }
            });
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    	DorveniaApiClient.logDebug("onActivityStarted:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
    	DorveniaApiClient.logDebug("onActivityResumed:" + activity.getLocalClassName());
    	
        // Each resume starts a fresh 60 s period from now.
        AppTimeHandler.getInstance().startTimer(mApiClient);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    	DorveniaApiClient.logDebug("onActivityPaused:" + activity.getLocalClassName());
    	
        // A pause reports the seconds since the last tick or resume. Example: pausing 130 s after
        // resume gives two 60 s ticks, then 10 s here.
        AppTimeHandler.getInstance().stopTimer();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    	DorveniaApiClient.logDebug("onActivityStopped:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    	DorveniaApiClient.logDebug("onActivityDestroyed:" + activity.getLocalClassName());
    	
        // The client is disposed only when the last activity is destroyed.
        if (--mLiveActivities == 0 && mApiClient != null) {
            mApiClient.dispose();
            mApiClient = null;
        }
    }
}
