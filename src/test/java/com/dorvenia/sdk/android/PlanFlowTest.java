/*
 * Robolectric tests of the plan subscription flow of DorveniaApiClient, for a guest client and for
 * one that finds the management app installed. Each test resets the shared BhulokController state,
 * then starts the flow and catches the screen intent through planScreen. Some tests build that
 * screen from the intent and press its buttons, and the screen's result code goes back into the
 * client by hand through onActivityResult. The listener results come out of TestSupport.Results in
 * arrival order, as "code message" strings.
 */
package com.dorvenia.sdk.android;

import static com.dorvenia.sdk.android.TestSupport.PUBLIC_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bhulok.sdk.android.controller.BhulokController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlanFlowTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own host activity and
     * its own empty result list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestSupport.Results results = new TestSupport.Results();
    /**
     * The product id expected for ".apptime": it is passed without a package, and the pid extra
     * must carry the caller's package in front of it.
     */
    private final String appTime = activity.getPackageName() + ".apptime";

    @Before
    public void setUp() {
        // BhulokController keeps its session, plan and consumes in static fields, so a plan set by
        // an earlier test would otherwise still be there.
        BhulokController.reset();
    }

    /**
     * Takes the next activity started for a result and checks the extras every plan screen must
     * carry, whichever app shows it. The key digest must be exactly 40 lowercase hex digits. The
     * intent is returned so the caller can check where it points.
     */
    private ShadowActivity.IntentForResult planScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3004, started.requestCode);
        assertEquals(appTime, started.intent.getStringExtra("pid"));
        assertEquals(activity.getPackageName(), started.intent.getStringExtra("aid"));
        assertTrue(started.intent.getStringExtra("appKeyDigest").matches("[0-9a-f]{40}"));
        return started;
    }

    @Test
    public void subscribeFlowShowsWelcomeScreenAndReportsItsResult() throws Exception {
        DorveniaApiClient client = TestSupport.initializedClient(activity, results);
        client.startPlanSubscribeFlow(activity, ".apptime", results);
        Intent welcome = planScreen().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The default of false means a missing extra fails the check.
        assertTrue(welcome.getBooleanExtra("disposeAfterSub", false));

        // Set before the screen is built, so the right button finds a paid account;
        // activityResultsAndWelcomeScreenButtons leaves this out and gets the unpaid case.
        BhulokController.setPlan(false, 0);
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.txtMsg)).getText().toString().contains(appTime));
        screen.findViewById(R.id.btnRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The test passes the screen's result code to the client itself. True means the client
        // took the request code as its own.
        assertTrue(client.onActivityResult(3004, shadowOf(screen).getResultCode(), null));
        assertEquals("0 Success", results.next());

        // Unlike ".apptime", an id without a leading dot reaches the pid extra unchanged.
        client.startPlanSubscribeFlow(activity, "coins", results);
        assertEquals("coins", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("pid"));
    }

    @Test
    public void activityResultsAndWelcomeScreenButtons() throws Exception {
        DorveniaApiClient client = TestSupport.initializedClient(activity, results);
        client.startPlanSubscribeFlow(activity, ".apptime", results);
        Intent welcome = planScreen().intent;
        // Result codes map to distinct results: RESULT_CANCELED gives 1004, and any other code,
        // such as 7, gives 4003.
        client.onActivityResult(3004, Activity.RESULT_CANCELED, null);
        assertEquals("1004 User canceled.", results.next());
        client.onActivityResult(3004, 7, null);
        assertEquals("4003 Error - Unknow response during plan selection.", results.next());
        // A foreign request code is refused and adds no result.
        assertFalse(client.onActivityResult(1, Activity.RESULT_OK, null));

        WelcomeActivity unpaid = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // No plan was set since the reset, so the right button keeps the screen open and shows the
        // unpaid message instead of finishing.
        unpaid.findViewById(R.id.btnRight).performClick();
        assertFalse(unpaid.isFinishing());
        assertTrue(((TextView) unpaid.findViewById(R.id.txtMsg)).getText().toString().contains("not paid"));
        unpaid.findViewById(R.id.btnLeft).performClick();
        assertTrue(unpaid.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).getResultCode());

        WelcomeActivity back = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
        // The three results are the init result, the cancel and the unknown code. Button presses
        // and back only set the screens' own results, so they add none.
        assertEquals(3, results.got.size());
    }

    @Test
    public void managementAppShowsItsOwnPlanScreen() throws Exception {
        // With the management app installed, even without signatures, the plan screen becomes an
        // action intent aimed at that package instead of WelcomeActivity. The init result is not
        // read here.
        TestSupport.installManagementApp(activity, null);
        DorveniaApiClient client = new DorveniaApiClient(activity, PUBLIC_KEY);
        client.initialize(results);
        client.startPlanSubscribeFlow(activity, ".apptime", results);
        Intent screen = planScreen().intent;
        assertEquals("com.bhulok.app.welcome", screen.getAction());
        assertEquals("com.dorvenia.app.mgmt", screen.getPackage());
    }

    @Test
    public void lockScreenPlanFlowResumesTrackingOrReportsCancel() throws Exception {
        DorveniaApiClient client = TestSupport.initializedClient(activity, results);
        client.trackAppTime(results);
        // After trackAppTime, the lock-screen request gives its own cancel message, different from
        // the one startPlanSubscribeFlow gives.
        client.requestForPlanSubscribeFlow();
        client.onActivityResult(3004, Activity.RESULT_CANCELED, null);
        assertEquals("1004 User canceled the Apptime activation", results.next());

        client.requestForPlanSubscribeFlow();
        client.onActivityResult(3004, Activity.RESULT_OK, null);
        assertEquals("0 Success in auto tracking", results.next());
        // Polled, as the tracker instance may appear only after onActivityResult has returned; it
        // is then stopped.
        TestSupport.waitFor(() -> TestSupport.staticField(AutoAppTimeTracker.class, "mInstance") != null);
        AutoAppTimeTracker.stop(activity);
    }
}
