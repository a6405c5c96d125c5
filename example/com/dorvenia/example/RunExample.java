/*
 * Drives ExampleActivity through a first run, a trip to the background and back, and a close on
 * Robolectric, printing each SDK screen it starts. main runs the nested Host class through
 * JUnitCore, prints every failure's trace and exits with 0 only when the run succeeded. Host.run
 * builds the activity with setup, which runs create, start and resume. After each stage it calls
 * printScreensStarted, which lets background work reach the main looper and drains the started
 * intents. If the first pass started a screen for a result, that screen is answered with
 * RESULT_CANCELED before the run moves on.
 */
package com.dorvenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs ExampleActivity on Robolectric's Android, with the stand-ins of stubs/ (unpaid, as for every
 * run that is not a test), and prints what the SDK hands back. An example, not a test: it checks
 * nothing. JUnit is only the way into Robolectric's Android.
 * Run: mvn -B -ntp -q -Pexample -DskipTests test
 */
public class RunExample {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            System.out.println("App starts (first run): create, start, resume");
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
            ShadowActivity.IntentForResult welcome = printScreensStarted(app.get());
            if (welcome != null) {
                System.out.println("The user presses Later on the welcome screen");
                // The cancel goes back through ExampleActivity.onActivityResult, so the client
                // gets the first chance to claim it.
                shadowOf(app.get()).receiveResult(welcome.intent, Activity.RESULT_CANCELED, null);
            }
            System.out.println("App goes to the background and comes back: pause, resume");
            app.pause().resume();
            printScreensStarted(app.get());
            System.out.println("App closes: pause, stop, destroy");
            app.pause().stop().destroy();
        }

        /** Lets the SDK's threads answer, prints each screen started, returns one started for a result. */
        private ShadowActivity.IntentForResult printScreensStarted(Activity activity) throws Exception {
            // About one second in all: a hundred rounds of draining the main looper and then
            // sleeping 10 ms. Work posted from other threads during one sleep runs on the next
            // round.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Null when no screen was started for a result, which is how run decides whether to
            // answer the welcome screen.
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // A lockCode extra marks a lock screen. errorCode prints as 0 when it is absent.
                if (intent.hasExtra("lockCode")) {
                    System.out.println("Dorvenia lock screen started: " + intent.getStringExtra("lockCode")
                            + " (code " + intent.getIntExtra("errorCode", 0) + ")");
                } else {
                    System.out.println("Dorvenia screen started: " + intent.getComponent().getClassName());
                }
            }
            return forResult;
        }
    }
}
