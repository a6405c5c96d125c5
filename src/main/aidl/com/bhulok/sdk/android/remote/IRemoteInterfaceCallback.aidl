package com.bhulok.sdk.android.remote;

/** Carries the result of a call to the management app's service back to the SDK. */
interface IRemoteInterfaceCallback {
    void onComplete(int resultCode, String message, String data);
}
