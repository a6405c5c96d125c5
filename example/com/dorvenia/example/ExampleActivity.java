/*
 * Wires an activity's lifecycle into the SDK's app-time helper. onCreate builds the client from
 * the app's public key, and onResume hands that client to the helper with a listener that prints
 * the init outcome. onPause and onDestroy pass the same client back. The client field is the only
 * state the callbacks share, so onCreate must run before any of them. onActivityResult offers each
 * result to the client first and falls back to the framework only when the client does not claim
 * it.
 */
package com.dorvenia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorvenia.sdk.android.DorveniaApiClient;
import com.dorvenia.sdk.android.DorveniaAppTimeHelper;
import com.dorvenia.sdk.android.DorveniaException;
import com.dorvenia.sdk.android.DorveniaResult;

/**
 * A host app's activity: the part that an app adds to have its running time tracked by the SDK.
 */
public class ExampleActivity extends Activity {
    /** The app's public key (Base64 X.509 RSA), as the app's developer gets it. */
    private static final String APP_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7IR/R28GvISJVmgZAY6IPlRH"
            + "amt831H67rcd2PdmISOO5QYpC718qxu55J8Z4K4j9apCIrVz7thig8e6mVnmJXotzWHnS0j+pDX7cbbaM4+A90pEcuiMTUy3/a08"
            + "y/JF2z/3Ju1BQD93q5wGndcoiNdtb8orvzjP/ic4mlaP62u6cByGNK3bB0iP8mMIGoa9syTlXnShhUTdM7iQK5B54lk3e0BsNvi2"
            + "hazjv/WyqTWHE5A1gBvU/wEVqQGNEkv749aaSjVJtwgajkAZGrFuAIy/wP75WRxns//WtqmcZ8zjLJ/7TqyNqG1WkRgdTrBxhdq5"
            + "9n/TKv0HrTeMr4ihmwIDAQAB";

    private DorveniaApiClient mDorvenia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDorvenia = DorveniaAppTimeHelper.onCreate(this, APP_PUBLIC_KEY, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DorveniaAppTimeHelper.onResume(mDorvenia, new DorveniaApiClient.OnInitializeListener() {
            @Override
            public void onInitializeFinished(DorveniaResult result) {
                System.out.println("Dorvenia init: " + result.getResponse() + " " + result.getMessage());
            }
        });
    }

    @Override
    protected void onPause() {
        DorveniaAppTimeHelper.onPause(mDorvenia);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DorveniaAppTimeHelper.onDestroy(mDorvenia);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A true return means the result belonged to an SDK screen and was handled, so the
            // framework default is skipped. A DorveniaException is only logged, and the result
            // then still goes to super.
            if (mDorvenia.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        } catch (DorveniaException e) {
            Log.w("Example", e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
