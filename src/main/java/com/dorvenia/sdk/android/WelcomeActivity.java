/*
 * Dialog-style activity that takes the app key digest and the product id from its start intent and
 * puts the product id into the plan message. Later and the close icon share one listener that only
 * finishes, which leaves the default cancelled result. Subscribe asks a new guest-account
 * controller to subscribe, and only when that call returns does the activity set RESULT_OK and
 * finish.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bhulok.sdk.android.controller.BhulokException;
import com.bhulok.sdk.android.controller.BhulokFactory;
import com.bhulok.sdk.android.util.UXUtil;

/**
 * Plan screen shown when the management app is not installed. Subscribe asks the guest-account
 * controller to subscribe the product "pid" and finishes with RESULT_OK; Later, the close icon and
 * Back finish with RESULT_CANCELED.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_layout);
        UXUtil.resizeDialogActiviy(getWindow(), getResources(), UXUtil.DIALOG_SIZE.SMALL);
        // Taps outside the dialog do not close it, so the user has to choose a button or press
        // Back.
        setFinishOnTouchOutside(false);

        final String appKeyDigest = getIntent().getStringExtra("appKeyDigest");
        final String productId = getIntent().getStringExtra("pid");

        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.welcome_title);
        final TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
        txtMsg.setText(getString(R.string.welcome_msg, productId));

        View.OnClickListener later = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.imgCloseIcon).setOnClickListener(later);
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setText(R.string.welcome_later);
        btnLeft.setOnClickListener(later);

        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.welcome_subscribe);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BhulokFactory.createInstance(WelcomeActivity.this).subscribe(appKeyDigest, productId);
                    setResult(RESULT_OK);
                    finish();
                } catch (BhulokException e) {
                    // On failure no result is set and the dialog stays open. The error is logged
                    // and its message replaces the plan text, so the user can press Subscribe
                    // again or leave.
                    DorveniaApiClient.logError(e);
                    txtMsg.setText(e.getMessage());
                }
            }
        });
    }
}
