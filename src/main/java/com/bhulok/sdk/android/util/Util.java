/*
 * Shared static helpers: a null check that throws IllegalArgumentException with a fixed message
 * form, a lookup for the management app's package, and a feedback mail whose subject carries the
 * host package name. The package-name constant is package-private so that UXUtil, in the same
 * package, can build its launch and store intents from it.
 */
package com.bhulok.sdk.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.dorvenia.sdk.android.R;

/**
 * Checks and intents that the SDK's classes share.
 */
public class Util {
    static final String DORVENIA_APP_PACKAGE_NAME = "com.dorvenia.app.mgmt";

    /**
     * Throws an IllegalArgumentException "&lt;name&gt; cannot be null" when obj is null.
     */
    public static void checkNotNull(Object obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

    /**
     * Whether the Dorvenia management app is installed.
     */
    public static boolean isDorveniaAppAvailable(Context context) {
        try {
            // Flags 0 asks for no extra package data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(DORVENIA_APP_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a feedback e-mail about the calling app, or tells the user that no mail app is there.
     */
    public static void openFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.feedback_subject, activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to take mailto links, startActivity throws. A long toast then tells
            // the user instead of letting the activity crash.
            Toast.makeText(activity, R.string.feedback_no_mail_app, Toast.LENGTH_LONG).show();
        }
    }
}
