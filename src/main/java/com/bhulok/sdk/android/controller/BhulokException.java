/*
 * Checked exception that keeps the guest-account backend's numeric result code beside the message,
 * read back through getCode.
 */
package com.bhulok.sdk.android.controller;

/**
 * An error from the guest-account backend, with the backend's result code.
 */
public class BhulokException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mCode;

    public BhulokException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
