/*
 * Feeds service result codes to DorveniaApiClient.handleOnConsumeResult on an initialized client.
 * Each table row pairs a service code with the code reported to the listener and with the lock or
 * screen expected for app time. The second test covers service code 1632 and the last argument.
 * When that argument is true the listener gets 5005; when it is false, the outcome depends on the
 * plan set through BhulokController.
 */
package com.dorvenia.sdk.android;

import static com.dorvenia.sdk.android.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bhulok.sdk.android.controller.BhulokController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsumeResultTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestSupport.Results results = new TestSupport.Results();

    @Test
    public void serviceCodesMapToResultsAndAppTimeLocks() throws Exception {
        DorveniaApiClient client = TestSupport.initializedClient(activity, results);
        // Columns: service code, expected listener code, expected lock type or started class name;
        // null means no screen. For example, 1602 is reported as 5002, and for app time it locks
        // with LOCK_TYPE_INSUFFICIENT_BALANCE, carrying 1602 as errorCode.
        Object[][] table = {
            {0, 0, null},
            {201, 1006, "LOCK_TYPE_NO_DATA_CONNECTION"},
            {1208, 1007, "LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED"},
            {1501, 4002, "LOCK_TYPE_PRODUCT_NOT_BROUGHT"},
            {1602, 5002, "LOCK_TYPE_INSUFFICIENT_BALANCE"},
            {1633, 5006, WelcomeActivity.class.getName()},
            {777, 5004, "LOCK_TYPE_CONSUMPTION_NOT_ALLOWED"},
        };
        for (Object[] row : table) {
            // For a product other than app time, only the code is reported and no screen starts.
            client.handleOnConsumeResult("coins", 1, (Integer) row[0], "m", results, false);
            assertEquals(row[1] + " m", results.next());
            assertNull(started(activity));

            client.handleOnConsumeResult(".apptime", 60, (Integer) row[0], "m", results, false);
            assertEquals(row[1] + " m", results.next());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (row[2] == null) {
                assertNull(intent);
            } else if (intent.getStringExtra("lockCode") != null) {
                assertEquals(row[2], intent.getStringExtra("lockCode"));
                assertEquals(row[0], intent.getIntExtra("errorCode", 0));
            } else {
                assertEquals(row[2], intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void procureAllowedCodeProcuresOnceAndReportsItsOutcome() throws Exception {
        DorveniaApiClient client = TestSupport.initializedClient(activity, results);
        client.handleOnConsumeResult(".apptime", 60, 1632, "m", results, true);
        assertEquals("5005 m", results.next());

        client.handleOnConsumeResult(".apptime", 60, 1632, "m", results, false);
        assertEquals("5002 m", results.next());
        // The two lock types go into a set, so the order in which the two screens started does not
        // matter.
        java.util.Set<String> locks = new java.util.HashSet<String>();
        for (Intent lock; (lock = shadowOf(activity).getNextStartedActivity()) != null; ) {
            locks.add(lock.getStringExtra("lockCode"));
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(
                "LOCK_TYPE_PRODUCT_NOT_BROUGHT", "LOCK_TYPE_INSUFFICIENT_BALANCE")), locks);

        // After setPlan(false, 0), the same 1632 reports 0, and a direct consume succeeds for the
        // guest account.
        BhulokController.setPlan(false, 0);
        client.handleOnConsumeResult(".apptime", 60, 1632, "m", results, false);
        assertEquals("0 m", results.next());
        client.consume(".apptime", results);
        assertEquals("0 Successfully consumed for GUEST", results.next());
    }
}
