/*
 * Builds a new guest-account controller for the given activity on every call; nothing is cached or
 * shared between calls.
 */
package com.bhulok.sdk.android.controller;

import android.app.Activity;

/**
 * Hands out the guest-account controller.
 */
public class BhulokFactory {
    public static BhulokController createInstance(Activity activity) {
        return new BhulokController(activity);
    }
}
