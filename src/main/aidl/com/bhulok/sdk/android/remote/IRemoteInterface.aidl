package com.bhulok.sdk.android.remote;

import com.bhulok.sdk.android.remote.IRemoteInterfaceCallback;

/** The service that the Dorvenia management app binds for the SDK. */
interface IRemoteInterface {
    void appAuth(String appKeyDigest, String token, String data, IRemoteInterfaceCallback callback);
    boolean isPlanSubscribed(String appKeyDigest, String productId);
    boolean isFreePlanSubscribed(String appKeyDigest, String productId);
    void canConsume(String appKeyDigest, String productId, int units, IRemoteInterfaceCallback callback);
    void consume(String appKeyDigest, String productId, int units, IRemoteInterfaceCallback callback);
    void procure(String appKeyDigest, String productId, int units, IRemoteInterfaceCallback callback);
    void showStats(String appKeyDigest, String productId);
}
