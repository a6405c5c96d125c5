/*
 * Static helpers for the SDK: they show toasts, alerts, a lock dialog and a progress dialog, check
 * strings and references, and open a URL in another app. The helpers share no state beyond the log
 * tag, so they can be called in any order. The dialog factories return unshown dialogs, while the
 * alert methods show their dialog at once.
 */
package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

/**
 * Helper class for the Dorvenia API library. This class contains methods
 * that the Dorvenia SDK uses internally to Display any Dialog or for validation.
 */

class Utils {
	private static final String TAG = "Utils";

	public static void showToast(final Activity activity, final String text) {
		// Posting to the UI thread lets callers on worker threads show the toast.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void complain(Activity context, String message) {
		Log.e(TAG, "**** complain: " + message);
		alert(context, "Error: " + message);
	}

	/**
	 * The cancel flag decides whether back or an outside touch dismisses the dialog; the OK button
	 * has no listener, so it only dismisses.
	 */
	public static void alert(Context context, String message, boolean cancel) {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.setCancelable(cancel).create().show();
	}
	
	public static void alert(Context context, String message) {
		alert(context, message, true);
	}

    @SuppressLint("InlinedApi")
    public static Dialog createLockDialog(final Activity activity, String message,
                                          String btnTitle, DialogInterface.OnClickListener btnClick) {
        // This default finishes the activity. It is always used for "Later", and for the positive
        // button too when btnClick is null.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        };


        if(btnClick == null){
            btnClick = listener;
        }

        AlertDialog.Builder bld;

        // Holo is used from Honeycomb onward; older devices get the plain dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bld = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo_Dialog));
        }else {
            bld = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                    android.R.style.Theme_Dialog));
        }

        bld.setTitle("Dorvenia");
        bld.setIcon(android.R.drawable.ic_lock_lock);
        bld.setMessage(message);
        bld.setNegativeButton("Later", listener);
        bld.setPositiveButton(btnTitle, btnClick);
        // With cancel off, the user must press a button, so by default both choices end the
        // activity.
        bld.setCancelable(false);
        Log.d(TAG, "Showing alert dialog: " + message);
        // The dialog is created but not shown; the caller must call show() on it.
        return bld.create();
    }

	
	public static boolean isEmpty(String str) {
		// Whitespace counts as empty: "  " trims to length 0 and returns true.
		if (str == null || str.trim().length() == 0) {
			return true;
		}
		return false;
	}

	
	public static void checkNotNull(Object obj, String msg) throws DorveniaException {
		if (obj == null) {
			// For example, checkNotNull(null, "pubKey") throws code 503 with "pubKey cannot be
			// null".
			throw new DorveniaException(503, msg + " cannot be null");
		}
	}
	
	public static ProgressDialog getProgressDialog(final Context context, String message) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setTitle("Dorvenia");
		// With cancel off, the caller must dismiss this dialog itself.
		pd.setCancelable(false);
		pd.setMessage(message);
		return pd;
	}
	
    public static void installApp(Activity context, String appUrl) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application can handle this request"
                    + ", Please install a webbrowser",  Toast.LENGTH_LONG).show();
            DorveniaApiClient.logError(e);
        }
    }
}
