/*
 * Wraps an activity's content view in a gesture overlay. When a two-finger gesture matches the
 * bundled gesture library closely enough, it asks the remote service to show stats for the app key
 * digest and product. The singleton loads the library once from a raw resource. addGestureView
 * moves the existing content under the overlay once per activity and attaches a listener bound to
 * the service connection and ids. That listener clears its counts when a gesture starts, counts
 * motion events per pointer count during the gesture, and checks those counts when it ends before
 * running recognition.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bhulok.sdk.android.remote.IRemoteInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * GestureHelper Class to initialize gesture handling and display the views
 *
 */
public class GestureHelper {

    private GestureLibrary gLibrary;
    /**
     * The first prediction's score must be strictly greater than this; a score of exactly 20.0 is
     * rejected.
     */
    private static final double THRESHOLD = 20.0;
    /**
     * Marks activities already wrapped in an overlay so a second addGestureView call does not wrap
     * the same activity again. Weak keys let destroyed activities be freed.
     */
    private Map<Activity, Boolean> gOverlayMap = new WeakHashMap<Activity, Boolean>();
    private static GestureHelper instance;

    /**
     *
     * getInstance -- returns singleton instance
     */
    public synchronized static GestureHelper getInstance(Context cntx) {
        // Synchronized so that concurrent first calls build only one instance; only the first
        // caller's context is used to load the library, and later contexts are ignored.
        if (instance == null) {
            instance = new GestureHelper(cntx);
        }

        return instance;
    }

    private GestureHelper() {
    }

    private GestureHelper(Context cntx) {
        if (gLibrary == null) {
            // gLibrary is null in each new instance, so the library is always loaded here.
            gLibrary = GestureLibraries.fromRawResource(cntx, R.raw.gestures);

            // A failed load throws out of getInstance and leaves instance null, so the next call
            // tries again.
            if (!gLibrary.load()) {
                throw new IllegalStateException(
                        "Gesture file initialization failed");
            }
        }
    }

    /**
     *
     * addGestureView -- adds gesture overlay view to the activity view
     *
     * @param activity
     */
    public void addGestureView(Activity activity, IRemoteInterface serviceConn,
            String appkeyDigest, String productId) {
        try {
            // Skips activities that are already wrapped, so the content is never nested in two
            // overlays.
            if (!gOverlayMap.containsKey(activity)) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                GestureOverlayView gOverlay = (GestureOverlayView) inflater
                        .inflate(R.layout.custom_gestures, null);
                ViewGroup contectView = (ViewGroup) activity
                        .findViewById(android.R.id.content);
                // Only the first child of the content frame is moved under the overlay.
                View screenview = contectView.getChildAt(0);
                gOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
                gOverlay.addOnGestureListener(new GOverlayGestureListener(
                        serviceConn, appkeyDigest, productId));
                // The view must be detached from its current parent before addView, because a view
                // with a parent cannot be added elsewhere.
                contectView.removeView(screenview);
                gOverlay.addView(screenview);
                // The overlay, now holding the old content, replaces the activity's content.
                activity.setContentView(gOverlay);
                // The activity is marked only after every step succeeds; a failure leaves it
                // unmarked, so a later call retries.
                gOverlayMap.put(activity, true);
            }
        } catch (Exception e) {
            // Any failure, such as an empty content frame, is only logged and never rethrown.
            Log.e("Dorvenia-SDK",
                    "Failed to add the Gesture View, needs "
                            + "to be solved");
        }

    }


    /**
    *
    * GOverlayGestureListener -- listener implementation for gestures
    *
    */
    private class GOverlayGestureListener implements GestureOverlayView.OnGestureListener {

        /**
         * Captured per activity so that a recognized gesture reports for the ids given to
         * addGestureView.
         */
        private final IRemoteInterface serviceConn;
        private final String appkeyDigest;
        private final String productId;


        /*
         * Map to store the count of pointers in a eachevent The format is
         * number of pointer and count for example number 2 is the key and 12
         * as the value
         */
        private Map<String, Integer> pointersCount = new HashMap<String, Integer>();

        public GOverlayGestureListener(IRemoteInterface serviceConn,
                String appkeyDigest, String productId) {
            this.serviceConn = serviceConn;
            this.appkeyDigest = appkeyDigest;
            this.productId = productId;
        }

        @Override
        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        }

        @Override
        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            // Uses the counts collected since onGestureStarted cleared them.
            boolean twoTouch = isTwoTouch(pointersCount);
            if (twoTouch) {
                Log.i("GestureHelper", "Two touch Gesture");
                Gesture gesture = overlay.getGesture();
                ArrayList<Prediction> predictions = gLibrary
                        .recognize(gesture);
                // Only the first prediction is checked, and it must pass the threshold; an empty
                // list shows nothing.
                if (predictions.size() > 0
                        && predictions.get(0).score > THRESHOLD) {
                    Log.i("GestureHelper", "Gesture Detected");
                    Log.i("GestureHelper", predictions.get(0).name
                            + " ----- " + predictions.get(0).score);
                    try {
                        // A RemoteException from the service is logged, not rethrown.
                        serviceConn.showStats(appkeyDigest, productId);
                    } catch (RemoteException e) {
                        Log.wtf("Dorvenia-SDK", e);
                    }
                }
            }
        }

        /**
         *
         * isTwoTouch -- Checks whether a gesture event was made mostly with two touch points
         */
        private boolean isTwoTouch(Map<String, Integer> pointersCount) {
            // Examples: {"2":10,"1":2} is true and {"2":10,"1":3} is false; {"2":9} is true and
            // {"2":8} is false. Any three keys, or any key other than "1" or "2", gives false.
            if (pointersCount.size() == 2 && pointersCount.containsKey("2")
                    && pointersCount.containsKey("1")) {
                if (pointersCount.get("2") > 8 && pointersCount.get("1") < 3) {
                    return true;
                }
            } else if (pointersCount.size() == 1
                    && pointersCount.containsKey("2") && pointersCount.get("2") > 8) {
                return true;
            }
            return false;
        }

        @Override
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            // Reset at each gesture start so counts from earlier gestures do not carry over.
            pointersCount.clear();
        }

        @Override
        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            // Each motion event is counted once under its pointer count. Example: twelve events
            // with two fingers down make "2" map to 12.
            int count = event.getPointerCount();
            String key = Integer.toString(count);
            if (!pointersCount.containsKey(key)) {
                pointersCount.put(key, 0);
            }
            int lastValue = pointersCount.get(key);
            pointersCount.put(key, lastValue + 1);
        }
    }

}
