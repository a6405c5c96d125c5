/*
 * Shared helpers for the SDK tests. One RSA key pair serves the whole run: its public half, Base64
 * encoded, is the key every client is built with, and its private half lets the service sign
 * answers the client accepts. Results gathers every listener callback as a "code message" string.
 * next() pumps the main looper through waitFor until a new one arrives, and the other helpers set
 * up the package manager and preferences before a client starts.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Keys, activities and waiting for the SDK's worker threads. */
class TestSupport {
    /**
     * Made once when the class loads; a 1024-bit pair keeps that fast enough for tests.
     */
    static final KeyPair KEYS = newKeyPair();
    /**
     * The X.509 encoding of the public key, with NO_WRAP so the string has no line breaks.
     */
    static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Turns checked exceptions into an error, so the static field above can be set from
            // this call.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, failing after about five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Counted, as Robolectric's clock stands still for this package.
        for (int tries = 0; !condition.call(); tries++) {
            assertTrue("timed out", tries < 1000);
            // Idling runs the tasks posted to the main looper. The sleep then gives worker threads
            // time to post theirs: 1000 tries of at least 5 ms each.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Results that listeners got, in order. */
    static class Results implements DorveniaApiClient.OnInitializeListener,
            DorveniaApiClient.onTrackAppTimeListener, DorveniaApiClient.OnAsyncOperationListener,
            DorveniaApiClient.OnPlanSubscribeListener, DorveniaApiClient.OnConsumeListener {
        /**
         * Read by tests directly for a count of all results, including those already returned by
         * next().
         */
        final List<String> got = new ArrayList<String>();
        /**
         * Index of the next result next() returns, so each result is read once and in order.
         */
        private int read;

        synchronized void add(DorveniaResult r) {
            // For a response 0 with message "Init successful." this stores "0 Init successful.".
            got.add(r.getResponse() + " " + r.getMessage());
        }

        public void onInitializeFinished(DorveniaResult r) { add(r); }
        public void onTrackAppTimeFinished(DorveniaResult r) { add(r); }
        public void onAsyncOperationFinished(DorveniaResult r) { add(r); }
        public void onPlanSubscribeFinished(DorveniaResult r) { add(r); }
        public void onConsumeFinished(DorveniaResult r) { add(r); }

        /** Waits for the next result not yet read and returns it. */
        String next() throws Exception {
            // Blocks (up to the waitFor limit) until a result at index read exists, then advances
            // past it.
            waitFor(() -> got.size() > read);
            return got.get(read++);
        }
    }

    /** The intent of the last activity that this activity started. */
    static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** Marks the first run's welcome screen as shown. */
    static void skipWelcomeScreen(Activity activity) {
        // commit() writes the preference before returning, so a client created right after already
        // sees it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("isWelcomeScreenShown", true).commit();
    }

    /** Installs the management app, signed with the given certificate bytes (none: unsigned). */
    static void installManagementApp(Activity activity, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dorvenia.app.mgmt";
        // Without a certificate, signatures is left unset on the package info.
        if (certificate != null) {
            info.signatures = new Signature[] {new Signature(certificate)};
        }
        // Robolectric's package manager then reports the package as installed, which is what moves
        // the client off the guest path.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** A guest client past its first run's welcome screen, initialized. */
    static DorveniaApiClient initializedClient(Activity activity, Results results) throws Exception {
        skipWelcomeScreen(activity);
        DorveniaApiClient client = new DorveniaApiClient(activity, PUBLIC_KEY);
        client.initialize(results);
        // Fails the test at once if init reports anything but success, so callers can start their
        // flow straight away.
        assertEquals("0 Init successful.", results.next());
        return client;
    }

    /** A private static field of the SDK's own state. */
    static Object staticField(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        // get(null) works only for a static field; for an instance field it throws
        // NullPointerException.
        field.setAccessible(true);
        return field.get(null);
    }
}
