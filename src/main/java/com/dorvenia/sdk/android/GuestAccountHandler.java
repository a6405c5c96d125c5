/*
 * Runs guest-account operations through a controller created from the activity, running each
 * blocking controller call on a new thread of its own. Registration, consume, procure and
 * canConsume pass their outcome back to the API client. Success is sent as RESULT_OK with a fixed
 * message; failure is sent with the exception's code and message, so the client's handlers deliver
 * to listeners. wrapUpGuestAccount works in the background only when the controller reports a
 * valid session. The two subscription checks run on the caller's thread and turn any error into
 * false.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;

import com.bhulok.sdk.android.controller.BhulokController;
import com.bhulok.sdk.android.controller.BhulokException;
import com.bhulok.sdk.android.controller.BhulokFactory;
import com.bhulok.sdk.android.util.AnalyticsHandler;

class GuestAccountHandler {
    private Activity mActivity;
    private String mAppKeyDigest;
    private BhulokController mController;
    private DorveniaApiClient mApiClient;

    public GuestAccountHandler(Activity activity, String appKeyDigest, DorveniaApiClient apiClient) {
        mActivity = activity;
        mAppKeyDigest = appKeyDigest;
        mApiClient = apiClient;
        // One controller is created per handler and shared by every operation below.
        mController = BhulokFactory.createInstance(mActivity);
    }

    void guestRegister(final DorveniaApiClient.OnInitializeListener listener) {
        // A fresh thread per call, so concurrent operations finish in no fixed order, and the
        // client callbacks run on the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mController.guestRegister(mAppKeyDigest, mActivity.getPackageName());

                    // Reached only when guest registration did not throw.
                    mApiClient.onAccountRegistered(DorveniaApiClient.ACCOUNT_TYPE.GUEST, listener);
                    AnalyticsHandler.logEvent("sdk_guest_registered");
                } catch (BhulokException e) {
                    DorveniaApiClient.logError(e);
                    // On failure, the lock type is derived from the error code, and the listener
                    // then receives the same code.
                    mApiClient.lockScreen(LockHandler.mapResultCodeToLockType(e.getCode()), e.getCode());
                    mApiClient.notifyInializeFinishedListener(listener, new DorveniaResult(e.getCode(), e.getMessage()));
                }
            }
        }).start();
    }

    void consume(final String appKeyDigest, final String productId, final int units,
            final DorveniaApiClient.OnConsumeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this worker thread until the controller returns or throws.
                    mController.consume(appKeyDigest, productId, units);
                    // The final flag is false here and in canConsume, but true in procure.
                    mApiClient.handleOnConsumeResult(productId, units, DorveniaResult.RESULT_OK,
                            "Successfully consumed for GUEST", listener, false);
                } catch (BhulokException e) {
                    DorveniaApiClient.logError(e);
                    mApiClient.handleOnConsumeResult(productId, units, e.getCode(), e.getMessage(), listener, false);
                }
            }
        }).start();
    }

    void procure(final String appKeyDigest, final String productId, final int units,
            final DorveniaApiClient.OnConsumeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mController.procure(appKeyDigest, productId, units);
                    mApiClient.handleOnConsumeResult(productId, units, DorveniaResult.RESULT_OK,
                            "Successfully procured for GUEST", listener, true);
                } catch (BhulokException e) {
                    DorveniaApiClient.logError(e);
                    // Failures report with the procure flag set, like the success path.
                    mApiClient.handleOnConsumeResult(productId, units, e.getCode(), e.getMessage(), listener, true);
                }
            }
        }).start();
    }

    void canConsume(final String appKeyDigest, final String productId, final int units,
            final DorveniaApiClient.OnConsumeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mController.canConsume(appKeyDigest, productId, units);
                    // canConsume reports with the same message and flag as consume, so listeners
                    // cannot tell the two apart by the result.
                    mApiClient.handleOnConsumeResult(productId, units, DorveniaResult.RESULT_OK,
                            "Successfully consumed for GUEST", listener, false);
                } catch (BhulokException e) {
                    DorveniaApiClient.logError(e);
                    mApiClient.handleOnConsumeResult(productId, units, e.getCode(), e.getMessage(), listener, false);
                }
            }
        }).start();
    }
    
    public void wrapUpGuestAccount() {
        // With no controller, nothing is done. The session check runs on the caller's thread, and
        // only the wrap-up itself moves to the background.
        if (mController == null)
            return;
        if (mController.isValidSession()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mController.wrapUpGuestAccount();
                    } catch (BhulokException e) {
                        // A wrap-up failure is only logged; the caller is never told.
                        DorveniaApiClient.logError(e);
                    }
                }
            }).start();
        }
    }
    
    public boolean isFreePlanSubscribed(String appKeyDigest, String productId) {
        try {
            // Runs on the caller's thread, unlike the operations above. An error returns false,
            // the same as not subscribed.
            return mController.isFreePlanSubscribed(appKeyDigest, productId);
        } catch (BhulokException e) {
            DorveniaApiClient.logError(e);
            return false;
        }
    }
    
    public boolean isPlanSubscribed(String appKeyDigest, String productId) {
        try {
            // Same error handling as isFreePlanSubscribed: any controller error yields false.
            return mController.isPlanSubscribed(appKeyDigest, productId);
        } catch (BhulokException e) {
            DorveniaApiClient.logError(e);
            return false;
        }
    }
}
