/*
 * Checks the two lifecycle helper classes end to end. onCreate builds a client from the key and a
 * log tag, onResume initializes it and starts app time, onPause reports the elapsed seconds as one
 * app-time consume, and onDestroy disposes the client. setUp resets BhulokController, gives the
 * guest a plan and skips the welcome screen, so that no screen interrupts tracking.
 */
package com.dorvenia.sdk.android;

import static com.dorvenia.sdk.android.TestSupport.PUBLIC_KEY;
import static com.dorvenia.sdk.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bhulok.sdk.android.controller.BhulokController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LifecycleHelpersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestSupport.Results results = new TestSupport.Results();

    @Before
    public void setUp() {
        BhulokController.reset();
        BhulokController.setPlan(false, 1000);
        TestSupport.skipWelcomeScreen(activity);
    }

    /** Waits for app time to start, lets 30 seconds pass and checks that pausing reports them. */
    private void assertTracksThirtySeconds(String logTag, Runnable pause) throws Exception {
        // The start of app time is detected through the helper's log output, so logTag must be the
        // tag that was given to onCreate.
        waitFor(() -> ShadowLog.getLogsForTag(logTag).toString().contains("AppTimeHandler: startTimer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pause.run();
        waitFor(() -> BhulokController.getConsumes().size() == 1);
        // Thirty seconds of fake time between start and pause give one consume of 30 under the
        // package's app-time id.
        assertEquals(activity.getPackageName() + ".apptime:30", BhulokController.getConsumes().get(0));
    }

    @Test
    public void appTimeHelperTracksBetweenResumeAndPauseAndDisposesOnDestroy() throws Exception {
        DorveniaApiClient client = DorveniaAppTimeHelper.onCreate(activity, PUBLIC_KEY, "HostTag");
        DorveniaAppTimeHelper.onResume(client, results);
        assertEquals("0 Init successful.", results.next());
        assertTracksThirtySeconds("HostTag", () -> DorveniaAppTimeHelper.onPause(client));
        DorveniaAppTimeHelper.onDestroy(client);
        assertTrue(client.isDisposed());

        // All three calls ignore a null client, so the only result is the one from the first
        // onResume.
        DorveniaAppTimeHelper.onResume(null, results);
        DorveniaAppTimeHelper.onPause(null);
        DorveniaAppTimeHelper.onDestroy(null);
        assertEquals(1, results.got.size());
    }

    @Test
    public void gingerbreadHelperTracksAfterInitAndReturnsNullForNullKey() throws Exception {
        // The Gingerbread helper returns null for a null key instead of throwing, and its onResume
        // accepts that null.
        assertNull(DorveniaHelperForGingerbread.onCreate(activity, null, "GbTag"));
        DorveniaHelperForGingerbread.onResume(null);

        DorveniaApiClient client = DorveniaHelperForGingerbread.onCreate(activity, PUBLIC_KEY, "GbTag");
        DorveniaHelperForGingerbread.onResume(client);
        assertTracksThirtySeconds("GbTag", () -> DorveniaHelperForGingerbread.onPause(client));
        DorveniaHelperForGingerbread.onDestroy(client);
        assertTrue(client.isDisposed());
    }
}
