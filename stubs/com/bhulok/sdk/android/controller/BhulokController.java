/*
 * STAND-IN for the Dorvenia backend's guest-account service (guest sign-in and billing), which
 * cannot be had here. It keeps its state in memory, shared by every instance. Billing answers
 * unpaid until a test's own call to setPlan gives the account a plan.
 */
package com.bhulok.sdk.android.controller;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BhulokController {
    private static final String TAG = "BhulokController(stand-in)";
    static final int CODE_INVALID_SESSION = 1102;
    static final int CODE_NOT_SUBSCRIBED = 1501;
    static final int CODE_INSUFFICIENT_BALANCE = 1602;

    private static String sGuestSession;
    private static boolean sHasPlan;
    private static boolean sFreePlan;
    private static int sBalance;
    private static final List<String> sConsumes = new ArrayList<String>();

    public BhulokController(Context context) {
    }

    /** For tests only: gives the account a plan with a balance of units. */
    public static synchronized void setPlan(boolean free, int balance) {
        sHasPlan = true;
        sFreePlan = free;
        sBalance = balance;
    }

    /** For tests only: back to no session, no plan and no recorded consumes. */
    public static synchronized void reset() {
        sGuestSession = null;
        sHasPlan = false;
        sBalance = 0;
        sConsumes.clear();
    }

    /** The consumes made so far, each as "productId:units". */
    public static synchronized List<String> getConsumes() {
        return new ArrayList<String>(sConsumes);
    }

    public synchronized void guestRegister(String appKeyDigest, String packageName) throws BhulokException {
        sGuestSession = appKeyDigest + "/" + packageName;
        Log.i(TAG, "guest registered: " + sGuestSession);
    }

    public synchronized boolean isValidSession() {
        return sGuestSession != null;
    }

    public synchronized void wrapUpGuestAccount() throws BhulokException {
        if (sGuestSession == null) {
            throw new BhulokException(CODE_INVALID_SESSION, "No guest session");
        }
        Log.i(TAG, "guest account wrapped up: " + sGuestSession);
        sGuestSession = null;
    }

    public synchronized void subscribe(String appKeyDigest, String productId) throws BhulokException {
        checkPlan(productId);
        Log.i(TAG, "subscribed " + productId);
    }

    public synchronized boolean isPlanSubscribed(String appKeyDigest, String productId) throws BhulokException {
        return sHasPlan;
    }

    public synchronized boolean isFreePlanSubscribed(String appKeyDigest, String productId) throws BhulokException {
        return sHasPlan && sFreePlan;
    }

    public synchronized void canConsume(String appKeyDigest, String productId, int units) throws BhulokException {
        checkPlan(productId);
        if (units > sBalance) {
            throw new BhulokException(CODE_INSUFFICIENT_BALANCE, "Insufficient balance for " + productId);
        }
    }

    public synchronized void consume(String appKeyDigest, String productId, int units) throws BhulokException {
        canConsume(appKeyDigest, productId, units);
        sBalance -= units;
        sConsumes.add(productId + ":" + units);
        Log.i(TAG, "consumed " + units + " of " + productId);
    }

    public synchronized void procure(String appKeyDigest, String productId, int units) throws BhulokException {
        checkPlan(productId);
        sBalance += units;
        Log.i(TAG, "procured " + units + " of " + productId);
    }

    private void checkPlan(String productId) throws BhulokException {
        if (!sHasPlan) {
            throw new BhulokException(CODE_NOT_SUBSCRIBED, "No plan for " + productId + ": not paid");
        }
    }
}
