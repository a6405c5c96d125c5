/*
 * Runs DorveniaApiClient along the guest-account path on Robolectric, with BhulokController reset
 * before each test. The tests cover the first initialize with its progress dialog and welcome
 * screen, initialize again after dispose, automatic and manual app time, plan checks, and what
 * dispose releases. App time is measured through the consumes that BhulokController records. Work
 * done on the SDK's threads is awaited with TestSupport.waitFor. The main looper is then idled,
 * often across a stretch of fake time, so timers fire at known points.
 */
package com.dorvenia.sdk.android;

import static com.dorvenia.sdk.android.TestSupport.PUBLIC_KEY;
import static com.dorvenia.sdk.android.TestSupport.started;
import static com.dorvenia.sdk.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bhulok.sdk.android.controller.BhulokController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuestPathTest {
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();
    private final TestSupport.Results results = new TestSupport.Results();
    /**
     * App-time consumes are recorded under the host package name plus ".apptime", and the
     * assertions build their expected entries from this.
     */
    private final String appTime = activity.getPackageName() + ".apptime";

    @Before
    public void setUp() {
        // BhulokController holds class-level state, reached through static calls such as setPlan
        // and getConsumes. Resetting it first keeps each test independent of the others.
        BhulokController.reset();
    }

    private DorveniaApiClient initializedClient() throws Exception {
        return TestSupport.initializedClient(activity, results);
    }

    @Test
    public void firstInitializeRegistersGuestAndShowsWelcomeScreen() throws Exception {
        DorveniaApiClient client = new DorveniaApiClient(activity, PUBLIC_KEY);
        // initialize returns at once with the progress dialog showing, and the welcome screen
        // starts from background work, so the test waits for it.
        client.initialize(results);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        waitFor(() -> started(activity) != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3004, started.requestCode);
        Intent welcome = started.intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertFalse(welcome.getBooleanExtra("disposeAfterSub", true));
        assertTrue(client.isInitDone());
        assertTrue(new BhulokController(activity).isValidSession());
        // The first initialize also registers a guest session and sets isWelcomeScreenShown in the
        // default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("isWelcomeScreenShown", false));
        // The dialog closes and the listener hears success only after the main looper runs the
        // posted completion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals("0 Init successful.", results.next());
    }

    @Test
    public void initializeAgainAfterDisposeAndWithScreenOff() throws Exception {
        DorveniaApiClient client = initializedClient();
        client.initialize(results);
        assertEquals("0 Init already done.", results.next());
        client.dispose();
        client.initialize(results);
        assertEquals("1002 Object already disposed", results.next());

        // With the screen off, a new client's initialize still reports once, making three results
        // in all; what that report says is not checked.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        new DorveniaApiClient(activity, PUBLIC_KEY).initialize(results);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.got.size());
    }

    @Test
    public void trackAppTimeConsumesEachFocusedMinuteAndTheRestOnPause() throws Exception {
        DorveniaApiClient client = initializedClient();
        BhulokController.setPlan(false, 1000);
        controller.windowFocusChanged(true);
        client.trackAppTime(results);
        assertEquals("0 Success in auto tracking", results.next());
        // The tracker is created on another thread, so the test waits for its static field before
        // advancing time.
        waitFor(() -> TestSupport.staticField(AutoAppTimeTracker.class, "mInstance") != null);

        // Sixty seconds of fake time give one full-minute consume of 60. Twenty-five more seconds
        // and then a pause give the rest as a second consume of 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> BhulokController.getConsumes().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        controller.pause();
        waitFor(() -> BhulokController.getConsumes().size() == 2);
        assertEquals(Arrays.asList(appTime + ":60", appTime + ":25"), BhulokController.getConsumes());

        // Another activity opened over this one and closed again leaves the client to this one.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // Resuming restarts tracking, and another minute yields a third consume of 60.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> BhulokController.getConsumes().size() == 3);
        assertEquals(appTime + ":60", BhulokController.getConsumes().get(2));
        AutoAppTimeTracker.stop(activity);
    }

    @Test
    public void timerStartedWithoutClientKeepsItsThread() throws Exception {
        // With a null client, the timer thread is still alive after a minute of fake time.
        AppTimeHandler.getInstance().startTimer(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(100);
        assertTrue(AppTimeHandler.getInstance().isAlive());
    }

    @Test
    public void trackAppTimeUnpaidLocksAndRefusesBeforeInitAndAfterDispose() throws Exception {
        DorveniaApiClient fresh = new DorveniaApiClient(activity, PUBLIC_KEY);
        fresh.trackAppTime(results);
        assertEquals("1003 Object not initialized. Call initialize() first.", results.next());

        DorveniaApiClient client = initializedClient();
        // With no plan set after the reset, tracking starts LockActivity with
        // LOCK_TYPE_PRODUCT_NOT_BROUGHT and service code 1501.
        client.trackAppTime(results);
        waitFor(() -> started(activity) != null);
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals("LOCK_TYPE_PRODUCT_NOT_BROUGHT", lock.getStringExtra("lockCode"));
        assertEquals(1501, lock.getIntExtra("errorCode", 0));

        client.dispose();
        client.trackAppTime(results);
        assertEquals("1002 Object already disposed", results.next());
        assertEquals(3, results.got.size());
    }

    @Test
    public void manualAppTimeReportsSecondsSinceStart() throws Exception {
        DorveniaApiClient fresh = new DorveniaApiClient(activity, PUBLIC_KEY);
        try {
            // startAppTime throws instead of using a listener, and the exception carries the 1003
            // result.
            fresh.startAppTime();
            assertFalse(true);
        } catch (DorveniaException e) {
            assertEquals(1003, e.getResult().getResponse());
        }
        DorveniaApiClient client = initializedClient();
        BhulokController.setPlan(false, 1000);
        client.startAppTime();
        // The sleep lets the timer start on its thread before fake time advances, so 42 seconds
        // give a consume of exactly 42.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
        client.stopAppTime();
        waitFor(() -> BhulokController.getConsumes().size() == 1);
        assertEquals(appTime + ":42", BhulokController.getConsumes().get(0));
    }

    @Test
    public void planChecksAnswerFromTheBackend() throws Exception {
        DorveniaApiClient client = initializedClient();
        // With no plan, the sync check is false and the async one reports 4002. After
        // setPlan(true, 10), both sync checks are true and the async free-plan check reports 0.
        assertFalse(client.isPlanSubscribed(".apptime"));
        client.isPlanSubscribedAsync(".apptime", results);
        assertEquals("4002 product disabled", results.next());

        BhulokController.setPlan(true, 10);
        assertTrue(client.isPlanSubscribed(".apptime"));
        assertTrue(client.isFreePlanSubscribed(".apptime"));
        client.isFreePlanSubscribedAsync(".apptime", results);
        assertEquals("0 product enabled", results.next());

        client.dispose();
        client.isPlanSubscribedAsync(".apptime", results);
        assertTrue(results.next().startsWith("1001 "));
    }

    @Test
    public void disposeRefusesLaterCallsAndReleasesLockClient() throws Exception {
        DorveniaApiClient client = initializedClient();
        // Showing a lock screen stores the client in a static field of LockHandler; the reflective
        // read below checks that dispose clears it.
        client.lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_APP_CONFIG, 1);
        client.dispose();
        try {
            client.isFreePlanSubscribed(".apptime");
            assertFalse(true);
        } catch (DorveniaException e) {
            assertEquals(1002, e.getResult().getResponse());
        }
        assertNull(TestSupport.staticField(LockHandler.class, "mDorveniaApiClient"));
    }
}
