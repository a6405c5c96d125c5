/*
 * Checks what the DorveniaApiClient constructor does with the key text. A valid key gives a client
 * and starts no screen. A key text the client rejects starts LockActivity with lock type
 * LOCK_TYPE_APP_CONFIG and errorCode 2101. A null key throws IllegalArgumentException with the
 * message "App public key cannot be null".
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientCreationTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void validKeyGivesClientAndBadKeyLocksAndNullKeyThrows() {
        assertNotNull(new DorveniaApiClient(activity, TestSupport.PUBLIC_KEY));
        assertEquals(null, TestSupport.started(activity));

        // The client built here is not kept; only the lock screen it starts is checked.
        new DorveniaApiClient(activity, "bm90IGEga2V5");
        Intent lock = TestSupport.started(activity);
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("LOCK_TYPE_APP_CONFIG", lock.getStringExtra("lockCode"));
        assertEquals(2101, lock.getIntExtra("errorCode", 0));

        try {
            new DorveniaApiClient(activity, null);
            assertFalse(true);
        } catch (IllegalArgumentException e) {
            assertEquals("App public key cannot be null", e.getMessage());
        }
    }
}
