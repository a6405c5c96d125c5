package com.dorvenia.sdk.android;

import android.app.Activity;
import android.util.Log;

public class DorveniaHelperForGingerbread {

    /**
     * Static and shared by every client; it stays unset until an onCreate call passes a non-null
     * debugTag.
     */
    private static String mLogTag;
	
	/** To be called from an activity's onCreate method
	 *
	 * @param context			The current context of activity
	 * @param pubKey			Your developer public key for Dorvenia initialization
	 * @param debugTag			Log tag for debug logging, enabled if not null
	 * @return the client, or null if it could not be created
	 */
	public static DorveniaApiClient onCreate(
			final Activity context, final String pubKey, String debugTag) {
		try {
			DorveniaApiClient dorvenia = new DorveniaApiClient(context, pubKey);
			if (debugTag != null) {
                mLogTag = debugTag;
				dorvenia.enableDebugLogging(mLogTag, true);
			}
			return dorvenia;
		} catch (RuntimeException e) {
			// On failure this returns null, and the other helpers treat a null client as "do
			// nothing".
			Log.wtf(mLogTag, e);
		}
		return null;
		
	}

	/** To be called from an activity's onResume method
	 *
	 * @param dorvenia	An instance of the DorveniaApiClient class 
	 */
	public static void onResume(final DorveniaApiClient dorvenia) {
		try {
			// onCreate may have returned null, so every helper checks the client first.
			if (dorvenia == null) {
				return;
			}
			dorvenia.initialize(new DorveniaApiClient.OnInitializeListener() {
				
                @Override
                public void onInitializeFinished(DorveniaResult result) {
                    if (result.isSuccess()) {
                        Log.d(mLogTag, "SUCCESS - " + result.getMessage());
                        try {
                            // Time tracking starts only after initialize reports success, and this
                            // happens inside the callback. A failed initialize leaves the tracker
                            // stopped.
                            dorvenia.startAppTime();
                        } catch (DorveniaException e) {
                            Log.wtf(mLogTag, e);
                        }
                    } else {
                        Log.d(mLogTag, "FAILURE - " + result.getMessage());
                    }
                    
                }
            });	
		} catch (RuntimeException e) {
			Log.wtf(mLogTag, e);
		}
	}

	/** To be called from an activity's onPause method
	 *
	 * @param dorvenia	An instance of the DorveniaApiClient class
	 */
	public static void onPause(final DorveniaApiClient dorvenia) {
		if (dorvenia != null) {
			try {
				dorvenia.stopAppTime();
			} catch (DorveniaException e) {
				Log.wtf(mLogTag, e);
			}
		}
	}

	/** To be called from an activity's onDestroy method
	 * 
	 * @param dorvenia	An instance of the DorveniaApiClient class 
	 */
	public static void onDestroy(final DorveniaApiClient dorvenia) {
		if (dorvenia != null) {
			dorvenia.dispose();
		}
	}
}
