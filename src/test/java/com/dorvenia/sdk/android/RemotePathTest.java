/*
 * Tests the client's path through the management app's bound service. Robolectric is told to
 * answer a bind for the IRemoteInterface action in that package with a ManagementAppService. The
 * component name it reports is chosen by the test, and so is the key the service signs with. Init
 * success and each init failure are checked, and every failure must start a lock screen. After a
 * disconnect the client has to re-initialize, plan queries and consumes must go through the
 * service, and a two-finger Z stroke on the gesture overlay must ask the service for stats.
 */
package com.dorvenia.sdk.android;

import static com.dorvenia.sdk.android.TestSupport.KEYS;
import static com.dorvenia.sdk.android.TestSupport.PUBLIC_KEY;
import static com.dorvenia.sdk.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.gesture.GestureOverlayView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bhulok.sdk.android.controller.BhulokController;
import com.bhulok.sdk.android.remote.IRemoteInterface;
import com.dorvenia.app.mgmt.ManagementAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemotePathTest {
    private static final String MGMT = "com.dorvenia.app.mgmt";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowApplication application = shadowOf(activity.getApplication());
    private final TestSupport.Results results = new TestSupport.Results();
    /**
     * Replaced on each initialize call, so checks read the service of the latest client.
     */
    private ManagementAppService service;

    @Before
    public void setUp() {
        BhulokController.reset();
        // Robolectric's unbindService would otherwise call onServiceDisconnected itself. With this
        // off, the only disconnect a client sees is the one the test fires.
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        // The service's appAuth reads the first signature of this package, so it must be installed
        // with a certificate before any bind.
        TestSupport.installManagementApp(activity, new byte[] {7, 1, 2, 3});
        TestSupport.skipWelcomeScreen(activity);
    }

    /** Binds a stand-in service signing with the key, as connected from the package. */
    private DorveniaApiClient initialize(PrivateKey key, String fromPackage) throws Exception {
        service = new ManagementAppService(activity, key);
        Intent intent = new Intent(IRemoteInterface.class.getName()).setPackage(MGMT);
        // The client's bind intent has to match this action and package for the service to be
        // handed to it. fromPackage is the package the connection then reports.
        application.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(fromPackage, "RemoteService"), service);
        DorveniaApiClient client = new DorveniaApiClient(activity, PUBLIC_KEY);
        client.initialize(results);
        return client;
    }

    /**
     * Consumes a started intent, so each failure is checked against its own lock screen. The
     * lockCode extra must name the lock type.
     */
    private void assertLock(String lockType) {
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(lockType, lock.getStringExtra("lockCode"));
    }

    @Test
    public void initializeAuthenticatesThroughServiceAndWrapsUpGuest() throws Exception {
        BhulokController guest = new BhulokController(activity);
        // The guest session lives in BhulokController's static state, so this instance and the
        // service's controller see the same session.
        guest.guestRegister("digest", activity.getPackageName());
        DorveniaApiClient client = initialize(KEYS.getPrivate(), MGMT);
        assertEquals("0 Init successful.", results.next());
        assertTrue(client.isInitDone());
        // After init through the service the guest account is wrapped up; this is polled since it
        // may finish after the result arrives.
        waitFor(() -> !guest.isValidSession());
    }

    @Test
    public void initializeFailuresLockTheApp() throws Exception {
        // A fresh key pair does not match PUBLIC_KEY, so the service's signature fails the
        // client's check.
        initialize(TestSupport.newKeyPair().getPrivate(), MGMT);
        assertEquals("3005 Signature not valid", results.next());
        assertLock("LOCK_TYPE_SIGNATURE_INVALID");

        // No signing key makes the service answer 1102. The client reports that as 1001, with
        // whichever lock type LockHandler maps 1102 to.
        initialize(null, MGMT);
        assertEquals("1001 Not signed in to the Dorvenia app", results.next());
        assertLock(LockHandler.mapResultCodeToLockType(1102).toString());

        // A connection reported from another package is refused even though the signature is
        // valid.
        initialize(KEYS.getPrivate(), "com.other.app");
        assertEquals("3004 Service connected to wrong app. Aborting", results.next());
        assertLock("LOCK_TYPE_INSTALL");

        DorveniaApiClient client = initialize(KEYS.getPrivate(), MGMT);
        assertEquals("0 Init successful.", results.next());
        List<ServiceConnection> connections = application.getBoundServiceConnections();
        int bound = connections.size();
        // The newest connection belongs to the last client; firing its disconnect must lock the
        // app and clear isInitDone.
        connections.get(bound - 1).onServiceDisconnected(new ComponentName(MGMT, "RemoteService"));
        assertEquals("2002 Dorvenia service disconnected. Try reopening the app", results.next());
        assertLock("LOCK_TYPE_SERVICE_DISCONNECTED");
        assertFalse(client.isInitDone());
        client.initialize(results);
        assertEquals("0 Init successful.", results.next());
        // The connection count stays the same after re-initializing.
        assertEquals(bound, application.getBoundServiceConnections().size());
    }

    @Test
    public void planChecksAndConsumesGoThroughService() throws Exception {
        DorveniaApiClient client = initialize(KEYS.getPrivate(), MGMT);
        // Discards the init result so the next read is the consume result.
        results.next();
        assertFalse(client.isPlanSubscribed(".apptime"));
        client.consume(".apptime", results);
        assertTrue(results.next().startsWith("4002 "));
        assertLock("LOCK_TYPE_PRODUCT_NOT_BROUGHT");

        // A free plan with 100 units. The consume below takes 60, leaving 40, and is recorded
        // under the package-prefixed product id.
        BhulokController.setPlan(true, 100);
        assertTrue(client.isPlanSubscribed(".apptime"));
        assertTrue(client.isFreePlanSubscribed(".apptime"));
        client.canConsume("coins", results);
        assertEquals("0 Can consume", results.next());
        client.consume(".apptime", results);
        assertEquals("0 Consumed", results.next());
        assertEquals(activity.getPackageName() + ".apptime:60", BhulokController.getConsumes().get(0));
    }

    /** A Z-shaped stroke as the stored gesture holds it, made with the given number of pointers. */
    private void stroke(GestureOverlayView overlay, int pointers) {
        // Three segments, each split into ten moves: for segment 0 at i = 5 the point is (250,
        // 100). The down and up events use one pointer and only the 30 moves use the given count,
        // so one and two fingers draw the same path.
        float[][] corners = {{100, 100}, {400, 100}, {100, 400}, {400, 400}};
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 100, 100));
        for (int segment = 0; segment < 3; segment++) {
            for (int i = 1; i <= 10; i++) {
                float x = corners[segment][0] + (corners[segment + 1][0] - corners[segment][0]) * i / 10;
                float y = corners[segment][1] + (corners[segment + 1][1] - corners[segment][1]) * i / 10;
                overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, pointers, x, y));
            }
        }
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 400, 400));
    }

    /**
     * Pointers get ids 0 to n-1 and sit 50 pixels apart in x on the same y. Times, meta and button
     * state, device, edges, source and flags are 0, and both precisions are 1.
     */
    private MotionEvent event(int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 50 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerGestureOnOverlayShowsStats() throws Exception {
        // A service with no key is enough, as only showStats is checked; it is never bound.
        service = new ManagementAppService(activity, null);
        TextView content = new TextView(activity);
        activity.setContentView(content);
        GestureHelper helper = GestureHelper.getInstance(activity);
        helper.addGestureView(activity, service, "digest", "app.apptime");
        // Added twice: the second call must not wrap the content again, so the root still holds
        // one overlay and the overlay still holds the original view.
        helper.addGestureView(activity, service, "digest", "app.apptime");
        ViewGroup root = activity.findViewById(android.R.id.content);
        GestureOverlayView overlay = (GestureOverlayView) root.getChildAt(0);
        assertSame(content, overlay.getChildAt(0));
        assertEquals(1, root.getChildCount());

        // A one-finger stroke must ask for no stats; the two-finger stroke must ask once, with
        // digest and product id.
        stroke(overlay, 1);
        assertTrue(service.statsRequests.isEmpty());
        stroke(overlay, 2);
        assertEquals("digest:app.apptime", service.statsRequests.get(0));

        // A destroyed activity that had the overlay can be freed.
        WeakReference<Activity> destroyed = overlaidAndDestroyed(helper);
        // Up to 20 rounds of 10 ms, as a single System.gc() call need not free the activity.
        for (int i = 0; i < 20 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(destroyed.get());
    }

    /**
     * Kept in its own method so no strong reference to the activity or its controller stays in the
     * test's frame; only the weak reference leaves.
     */
    private WeakReference<Activity> overlaidAndDestroyed(GestureHelper helper) {
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.get().setContentView(new TextView(other.get()));
        helper.addGestureView(other.get(), service, "digest", "app.apptime");
        other.pause().stop().destroy();
        return new WeakReference<Activity>(other.get());
    }
}
