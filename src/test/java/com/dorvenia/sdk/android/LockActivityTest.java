/*
 * Drives LockActivity for each lock type through an intent that carries lockCode and errorCode 42.
 * It checks the title, the message, the right-button label and what the right button starts.
 * Expected strings are looked up by resource name, so each row's base name needs matching _msg and
 * _action strings. describe drains an activity's started intents into one comparable text. The
 * second test covers the left button, Back, stopping the lock, the dialog width and the analytics
 * events logged on the way.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    /**
     * An intent with no component is expected as its action, a space and its data URI; STORE is
     * the management app's store page and MAIL the feedback mail.
     */
    private static final String STORE = "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt";
    private static final String MAIL = "android.intent.action.SENDTO mailto:feedback@dorvenia.com";
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private ActivityController<LockActivity> lock(String type) {
        Intent intent = new Intent(host, LockActivity.class).putExtra("errorCode", 42).putExtra("lockCode", type);
        // setup runs create, start and resume, so the screen is laid out before the test reads its
        // views.
        return Robolectric.buildActivity(LockActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activities that the activity started, newest first. */
    private static String describe(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A started intent without a component is an implicit one, so its action and data
            // stand in for a class name.
            all.append(all.length() > 0 ? ", " : "").append(intent.getComponent() != null
                    ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData());
        }
        return all.length() > 0 ? all.toString() : "none";
    }

    @Test
    public void lockScreenShowsMessageAndActsForEachType() throws Exception {
        LockHandler.saveDorveniaApiClient(new DorveniaApiClient(host, TestSupport.PUBLIC_KEY));
        // Columns: lock type, message-prefix resource (empty for none), base resource name,
        // expected start. For LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED, the message is the migrated
        // text, a space, the install message, then " (code: 42)".
        String[][] table = {
            {"LOCK_TYPE_NO_DATA_CONNECTION", "", "lock_data_connection", "com.android.phone.NetworkSetting"},
            {"LOCK_TYPE_INVALID_SESSION", "", "lock_invalid_session", STORE},
            {"LOCK_TYPE_INSUFFICIENT_BALANCE", "", "lock_kitty_balance", STORE},
            {"LOCK_TYPE_APP_CONFIG", "", "lock_app_config", MAIL},
            {"LOCK_TYPE_INIT_FAILED", "", "lock_app_config", MAIL},
            {"LOCK_TYPE_CONSUMPTION_NOT_ALLOWED", "", "lock_generic_error", MAIL},
            {"LOCK_TYPE_INSTALL", "", "lock_install_dorvenia", STORE},
            {"LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED", "lock_account_migrated", "lock_install_dorvenia", STORE},
            {"LOCK_TYPE_PRODUCT_NOT_BROUGHT", "", "lock_plan_subscription", WelcomeActivity.class.getName()},
            {"LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED", "lock_trial_plan_exp_prefix", "lock_plan_paid_subscription",
                WelcomeActivity.class.getName()},
            {"LOCK_TYPE_SERVICE_DISCONNECTED", "", "lock_service_disconnected", "none"},
        };
        for (String[] row : table) {
            LockActivity activity = lock(row[0]).get();
            String prefix = row[1].isEmpty() ? "" : string(activity, row[1]) + " ";
            assertEquals(activity.getString(R.string.dorvenia_locked_title), text(activity, R.id.txtTitle));
            assertEquals(prefix + string(activity, row[2] + "_msg") + " (code: 42)", text(activity, R.id.txtMsg));
            assertEquals(string(activity, row[2] + "_action"), text(activity, R.id.btnRight));

            activity.findViewById(R.id.btnRight).performClick();
            String started = describe(activity);
            // Some actions start their screen from the host rather than from the lock, so when the
            // lock started nothing the host's list is compared. The service-disconnected row
            // starts nothing on either.
            assertEquals(row[0], row[3], started.equals("none") ? describe(host) : started);
            assertTrue(activity.isFinishing());
        }
        // Only the last row's resolve event is checked, with lock code 42 and its lock type.
        assertTrue(ShadowLog.getLogsForTag("Analytics(stand-in)").toString().contains(
                "sdk_lock_screen_resolve {lock_code=42, lock_type=LOCK_TYPE_SERVICE_DISCONNECTED}"));
        LockActivity unknown = lock("LOCK_TYPE_SIGNATURE_INVALID").get();
        // LOCK_TYPE_SIGNATURE_INVALID shows the platform OK label on its right button.
        assertEquals(unknown.getString(android.R.string.ok), text(unknown, R.id.btnRight));

        // Without the phone app's network screen, the wireless settings open instead.
        shadowOf(host.getApplication()).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "WirelessSettings");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIRELESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(settings, filter);
        LockActivity noData = lock("LOCK_TYPE_NO_DATA_CONNECTION").get();
        noData.findViewById(R.id.btnRight).performClick();
        assertEquals("android.settings.WIRELESS_SETTINGS null", describe(noData));
    }

    private static String string(Activity activity, String name) {
        // Looks a string up by resource name at run time. A missing name gives id 0, and getString
        // then throws.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void leftButtonBackAndStopCloseTheLockAndLogAnalytics() throws Exception {
        TestSupport.installManagementApp(host, null);
        ActivityController<LockActivity> controller = lock("LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED");
        LockActivity activity = controller.get();
        assertEquals(activity.getString(R.string.lock_plan_paid_subscription_msg) + " (code: 42)",
                text(activity, R.id.txtMsg));
        // The width is 80 percent of the display width, truncated to int, matching UXUtil's SMALL
        // share of 0.8.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f),
                activity.getWindow().getAttributes().width);
        // Window keeps its close-on-touch-outside setting in a private field, read here by
        // reflection to confirm that a tap outside cannot dismiss the lock.
        java.lang.reflect.Field closeOnTouch = android.view.Window.class.getDeclaredField("mCloseOnTouchOutside");
        closeOnTouch.setAccessible(true);
        assertFalse((Boolean) closeOnTouch.get(activity.getWindow()));
        assertEquals("Exit", ((Button) activity.findViewById(R.id.btnLeft)).getText().toString());

        activity.findViewById(R.id.btnLeft).performClick();
        // The left button sends the user to the home screen and finishes the lock; Back also goes
        // home, as shown below.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());

        LockActivity back = lock("LOCK_TYPE_INSTALL").get();
        back.onBackPressed();
        assertTrue(shadowOf(back).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        ActivityController<LockActivity> stopped = lock("LOCK_TYPE_INSTALL");
        assertFalse(stopped.get().isFinishing());
        // Stopping the lock, as when another screen covers it, finishes it and logs a cancelled
        // event.
        stopped.stop();
        assertTrue(stopped.get().isFinishing());
        String events = ShadowLog.getLogsForTag("Analytics(stand-in)").toString();
        // The logged text is the assertion message, so a failure shows every event that was
        // logged.
        assertTrue(events, events.contains("sdk_lock_screen_shown {lock_code=42, lock_type=LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED}"));
        assertTrue(events, events.contains("sdk_lock_screen_cancelled {lock_code=42, lock_type=LOCK_TYPE_INSTALL}"));
    }
}
