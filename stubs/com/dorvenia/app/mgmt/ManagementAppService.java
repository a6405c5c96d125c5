/*
 * STAND-IN for the bound service of the Dorvenia management app (com.dorvenia.app.mgmt), a separate
 * program. appAuth signs the management app's certificate fingerprint with the private key handed
 * to it (no key: the user is not signed in); billing answers from BhulokController's plan state.
 */
package com.dorvenia.app.mgmt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Base64;

import com.bhulok.sdk.android.controller.BhulokController;
import com.bhulok.sdk.android.controller.BhulokException;
import com.bhulok.sdk.android.remote.IRemoteInterface;
import com.bhulok.sdk.android.remote.IRemoteInterfaceCallback;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

public class ManagementAppService extends IRemoteInterface.Stub {
    private final Context mContext;
    private final PrivateKey mSigningKey;
    private final BhulokController mController;
    /** Each showStats request as "appKeyDigest:productId". */
    public final List<String> statsRequests = new ArrayList<String>();

    public ManagementAppService(Context context, PrivateKey signingKey) {
        mContext = context;
        mSigningKey = signingKey;
        mController = new BhulokController(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void appAuth(String appKeyDigest, String token, String data,
            IRemoteInterfaceCallback callback) throws RemoteException {
        if (mSigningKey == null) {
            callback.onComplete(1102, "Not signed in to the Dorvenia app", null);
            return;
        }
        try {
            byte[] cert = mContext.getPackageManager().getPackageInfo("com.dorvenia.app.mgmt",
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert)) {
                fingerprint.append(String.format("%02x", b));
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mSigningKey);
            signer.update(fingerprint.toString().getBytes("UTF-8"));
            callback.onComplete(0, "App authenticated",
                    Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            callback.onComplete(1001, e.toString(), null);
        }
    }

    @Override
    public boolean isPlanSubscribed(String appKeyDigest, String productId) throws RemoteException {
        try {
            return mController.isPlanSubscribed(appKeyDigest, productId);
        } catch (BhulokException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public boolean isFreePlanSubscribed(String appKeyDigest, String productId) throws RemoteException {
        try {
            return mController.isFreePlanSubscribed(appKeyDigest, productId);
        } catch (BhulokException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public void canConsume(final String appKeyDigest, final String productId, final int units,
            IRemoteInterfaceCallback callback) throws RemoteException {
        answer(new BillingCall() {
            public void run() throws BhulokException {
                mController.canConsume(appKeyDigest, productId, units);
            }
        }, "Can consume", callback);
    }

    @Override
    public void consume(final String appKeyDigest, final String productId, final int units,
            IRemoteInterfaceCallback callback) throws RemoteException {
        answer(new BillingCall() {
            public void run() throws BhulokException {
                mController.consume(appKeyDigest, productId, units);
            }
        }, "Consumed", callback);
    }

    @Override
    public void procure(final String appKeyDigest, final String productId, final int units,
            IRemoteInterfaceCallback callback) throws RemoteException {
        answer(new BillingCall() {
            public void run() throws BhulokException {
                mController.procure(appKeyDigest, productId, units);
            }
        }, "Procured", callback);
    }

    private interface BillingCall {
        void run() throws BhulokException;
    }

    /** Calls back 0 when the billing call passes, else the backend's code and message. */
    private static void answer(BillingCall call, String done, IRemoteInterfaceCallback callback)
            throws RemoteException {
        try {
            call.run();
            callback.onComplete(0, done, null);
        } catch (BhulokException e) {
            callback.onComplete(e.getCode(), e.getMessage(), null);
        }
    }

    @Override
    public void showStats(String appKeyDigest, String productId) {
        statsRequests.add(appKeyDigest + ":" + productId);
    }
}
