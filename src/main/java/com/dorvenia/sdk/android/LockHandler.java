/*
 * Turns SDK failures into lock-screen content. mapResultCodeToLockType maps numeric result codes
 * to a LOCK_TYPE, and getLockData maps a type to a LockData holding string resource ids and a
 * click action, which LockActivity displays. When the management app is missing, a prefix message
 * is added, and an already migrated account is redirected to the install content. An API client
 * held in a static field must be set with saveDorveniaApiClient before the subscription actions
 * can do anything. disposeDorveniaApiClient clears it again.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.bhulok.sdk.android.util.UXUtil;
import com.bhulok.sdk.android.util.Util;

class LockHandler {
    private static final String TAG = "Dorvenia-SDK/"
            + LockHandler.class.getSimpleName();

    enum LOCK_TYPE {
        LOCK_TYPE_INSTALL, 
        LOCK_TYPE_INVALID_SESSION, 
        LOCK_TYPE_APP_CONFIG, 
        LOCK_TYPE_PRODUCT_NOT_BROUGHT, 
        LOCK_TYPE_INIT_FAILED, 
        LOCK_TYPE_INSUFFICIENT_BALANCE, 
        LOCK_TYPE_CONSUMPTION_NOT_ALLOWED, 
        LOCK_TYPE_NO_DATA_CONNECTION,
        LOCK_TYPE_SERVICE_DISCONNECTED, 
        LOCK_TYPE_SIGNATURE_INVALID,
        LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED, 
        LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED
    }

    /**
     * Shared by all listeners built here and read only when a button is clicked, not when the
     * LockData is created.
     */
    private static DorveniaApiClient mDorveniaApiClient;

    /**
     * Codes 201 and 202 give NO_DATA_CONNECTION, 1102 gives INVALID_SESSION and 1208 gives
     * ACCOUNT_ALREADY_MIGRATED. Any other value, for example 500 or 0, falls back to INIT_FAILED.
     */
    static LOCK_TYPE mapResultCodeToLockType(int resultCode) {
        LOCK_TYPE lockType;
        switch (resultCode) {
            case 201:
            case 202:
                // Server or client is not reachable
                lockType = LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION;
                break;

            case 1102:
                lockType = LOCK_TYPE.LOCK_TYPE_INVALID_SESSION;
                break;

            case 1208:
                lockType = LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED;
                break;

            default:
                lockType = LOCK_TYPE.LOCK_TYPE_INIT_FAILED;
                break;
        }

        return lockType;
    }
    
    
    /**
     * Builds new LockData on each call: first any prefix chosen from the app's presence, then the
     * message, button text and listener for the resulting type.
     */
    static LockData getLockData(final Activity activity, LOCK_TYPE lockType) {
        Log.d(TAG, "Enter getLockData");
        LockData lockData = new LockData();
        
        /*
         * If the Dorvenia Mgmt app is not installed (and the lock is not about
         * the data connection), add a prefix message; an already migrated
         * account is sent to the install screen.
         */
        if( ! Util.isDorveniaAppAvailable(activity) && 
                lockType != LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION) {
            
            // Only the prefix changes here; the type keeps its own paid subscription message and
            // action below.
            if(lockType == LOCK_TYPE.LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED) {
                lockData.prefixMsgId = R.string.lock_trial_plan_exp_prefix;
            } 
            
            else if(lockType == LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED) {
                // The type itself is rewritten, so the switch below shows the install message and
                // store action under the migration prefix.
                lockData.prefixMsgId = R.string.lock_account_migrated;
                Log.d(TAG, "LockHandler: Overriding the lock type from " + lockType + " to INSTALL");
                
                // After showing the account already migrated message, still has to go for install app
                lockType = LOCK_TYPE.LOCK_TYPE_INSTALL;
            }
        }
        

        // Types without a case, such as SIGNATURE_INVALID or an ACCOUNT_ALREADY_MIGRATED that was
        // not rewritten, leave every id at 0 and no listener.
        switch (lockType) {
            default:
                break;
            case LOCK_TYPE_NO_DATA_CONNECTION:
                lockData.errorMsgId = R.string.lock_data_connection_msg;
                lockData.actionMsgId = R.string.lock_data_connection_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An explicit class name targets a single activity of the phone app
                        // instead of resolving by action alone.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName("com.android.phone", 
                                "com.android.phone.NetworkSetting");
                        // The phone app's network screen where there is one, else the wireless
                        // settings.
                        try {
                            // The activity captured by the listener is the one passed to
                            // getLockData, which is the lock screen itself.
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            UXUtil.openNetworkSetting(activity);
                        }
                    }
                };
                break;
            case LOCK_TYPE_INVALID_SESSION:
                lockData.errorMsgId = R.string.lock_invalid_session_msg;
                lockData.actionMsgId = R.string.lock_invalid_session_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UXUtil.lauchDorveniaApp(activity);
                    }
                };
                break;
                
            // A failed init shares the app configuration wording and sends the user to feedback.
            case LOCK_TYPE_INIT_FAILED:
            case LOCK_TYPE_APP_CONFIG:
                lockData.errorMsgId = R.string.lock_app_config_msg;
                lockData.actionMsgId = R.string.lock_app_config_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openFeedback(activity);
                    }
                };
                break;
                
            // Reached either directly or through the migrated-account rewrite above; the action
            // opens the management app's store listing.
            case LOCK_TYPE_INSTALL:
                lockData.errorMsgId = R.string.lock_install_dorvenia_msg;
                lockData.actionMsgId = R.string.lock_install_dorvenia_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.installApp(activity, 
                                "https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt");
                    }
                };
                break;
                
            case LOCK_TYPE_PRODUCT_NOT_BROUGHT:
                lockData.errorMsgId = R.string.lock_plan_subscription_msg;
                lockData.actionMsgId = R.string.lock_plan_subscription_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the client was never saved or has been disposed, the click does
                        // nothing here. LockActivity still logs it and finishes.
                        if (mDorveniaApiClient != null) {
                            mDorveniaApiClient.requestForPlanSubscribeFlow();
                        }
                    }
                };
                break;
                
            case LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED:
                lockData.errorMsgId = R.string.lock_plan_paid_subscription_msg;
                lockData.actionMsgId = R.string.lock_plan_paid_subscription_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDorveniaApiClient != null) {
                            mDorveniaApiClient.requestForPlanSubscribeFlow();
                        }
                    }
                };
                break;
                
            case LOCK_TYPE_INSUFFICIENT_BALANCE:
                lockData.errorMsgId = R.string.lock_kitty_balance_msg;
                lockData.actionMsgId = R.string.lock_kitty_balance_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UXUtil.lauchDorveniaApp(activity);
                    }
                };
                break;
            case LOCK_TYPE_CONSUMPTION_NOT_ALLOWED:
                lockData.errorMsgId = R.string.lock_generic_error_msg;
                lockData.actionMsgId = R.string.lock_generic_error_action;
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openFeedback(activity);
                    }
                };
                break;
            case LOCK_TYPE_SERVICE_DISCONNECTED:
                lockData.errorMsgId = R.string.lock_service_disconnected_msg;
                lockData.actionMsgId = R.string.lock_service_disconnected_action;
                // No extra action: a click only logs the resolve event and closes the lock screen.
                lockData.actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                };
                break;
        }

        Log.d(TAG, "Mapped lockData: " + lockData );
        return lockData;
    }


    /**
     * Zero in an id field means unset; LockActivity checks for values above 0 before using
     * prefixMsgId and actionMsgId.
     */
    static class LockData {
        public int errorMsgId = 0;
        public int prefixMsgId = 0;
        public int actionMsgId = 0;
        public View.OnClickListener actionListener;

        @Override
        public String toString() {
            return "LockData [errorMsgId=" + errorMsgId + ", prefixMsgId=" 
                    + prefixMsgId + ", actionMsgId=" + actionMsgId + 
                    ", actionListener=" + actionListener + "]";
        }
    }

    
    /**
     * Save the API class used by the lock actions.
     */
    static void saveDorveniaApiClient(DorveniaApiClient dorveniaApiClient) {
        // Replaces any earlier client. All later button clicks use this one.
        mDorveniaApiClient = dorveniaApiClient;
    }


    static void disposeDorveniaApiClient() {
        // After this, the subscription actions become no-ops until a client is saved again.
        mDorveniaApiClient = null;
    }
}
