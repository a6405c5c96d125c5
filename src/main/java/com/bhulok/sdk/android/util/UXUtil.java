/*
 * Static, stateless helpers that size dialog-style windows and start the screens the lock actions
 * lead to: the home screen, the wireless settings, and the management app or its store page. Each
 * helper works only on the window or activity passed in.
 */
package com.bhulok.sdk.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window sizes and the screens that the lock actions open.
 */
public class UXUtil {
    /**
     * Dialog widths as a share of the screen width.
     */
    public enum DIALOG_SIZE {
        SMALL(0.8f);

        final float widthShare;

        DIALOG_SIZE(float widthShare) {
            this.widthShare = widthShare;
        }
    }

    public static void resizeDialogActiviy(Window window, Resources resources, DIALOG_SIZE size) {
        // The width is a share of the display width, truncated to whole pixels: 1080 pixels at
        // SMALL (0.8) gives 864. The height wraps the content.
        int width = (int) (resources.getDisplayMetrics().widthPixels * size.widthShare);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void openHomeScreen(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK brings the launcher up in its own task and leaves the caller's task behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void openNetworkSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Launches the management app, or opens its store page when it is not installed.
     */
    public static void lauchDorveniaApp(Activity activity) {
        Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(Util.DORVENIA_APP_PACKAGE_NAME);
        // A null launch intent means the package is not installed or has no launcher entry, so the
        // store page for the same package id opens instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + Util.DORVENIA_APP_PACKAGE_NAME));
        }
        activity.startActivity(intent);
    }
}
