/*
 * Shows a dialog-styled lock screen that explains why the SDK is blocked and offers one way out.
 * onCreate reads an error code and lock type from the intent extras and asks
 * LockHandler.getLockData for message resource ids and an action listener. It then fills in the
 * title, message and buttons. The left button and back key send the user to the home screen, and
 * the right button runs the type's action. Every analytics event in the lifecycle methods reuses
 * mapParams. onStop ends the session and finishes the activity, so the screen does not stay behind
 * once it is no longer visible.
 */
package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bhulok.sdk.android.util.AnalyticsHandler;
import com.bhulok.sdk.android.util.UXUtil;

import java.util.HashMap;
import java.util.Map;

public class LockActivity extends Activity {
    private static final String TAG = "Dorvenia-SDK/"
            + LockActivity.class.getSimpleName();
    private int mErrorCode;
    private LockHandler.LOCK_TYPE mLockType;
    private TextView mTxtMsg;
    
    /**
     * Parameters attached to every analytics event: filled once in onCreate, then shared by the
     * shown, resolve and cancelled events.
     */
    Map<String,String> mapParams = new HashMap<String,String>();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_layout);

        TextView tv = (TextView) findViewById(R.id.txtTitle);
        tv.setText(R.string.dorvenia_locked_title);

        Bundle bundle = getIntent().getExtras();
        // Without extras the code stays 0 and the type stays null.
        if (bundle == null) {
            Log.e(TAG, "Oops, missing arguments");
        } else {
            // The errorCode extra must be an Integer, and lockCode must be the exact name of a
            // LOCK_TYPE constant, or valueOf throws IllegalArgumentException.
            mErrorCode = (Integer) bundle.get("errorCode");
            mLockType = LockHandler.LOCK_TYPE.valueOf((String) bundle.get("lockCode"));
        }

        mTxtMsg = (TextView) findViewById(R.id.txtMsg);

        mapParams.put("lock_code", String.valueOf(mErrorCode));
        // lock_type is sent only when a type was read; lock_code is always present, as "0" when
        // there were no extras.
        if (mLockType != null) {
            mapParams.put("lock_type", mLockType.toString());
        }
        
        final LockHandler.LockData lockData = LockHandler.getLockData(this, mLockType);
        String msg = "";

        // getString throws for an id of 0, so a type that leaves errorMsgId unset ends here. The
        // catch logs it and keeps whatever text was built so far, possibly just the prefix or an
        // empty string.
        try {
            if (lockData.prefixMsgId > 0) {
                msg += getResources().getString(lockData.prefixMsgId) + " ";
            }
            // For example, a prefix plus an invalid session with code 1102 reads "<prefix>
            // <session message> (code: 1102)".
            msg += getResources().getString(lockData.errorMsgId)
                    + " (code: " + mErrorCode + ")";
        } catch (Exception e) {
            Log.wtf(TAG, e);
        }
        mTxtMsg.setText(msg);
        
        // Hiding the close icon leaves the two buttons and the back key as the only ways out.
        findViewById(R.id.imgCloseIcon).setVisibility(View.GONE);

        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button btnRight = (Button) findViewById(R.id.btnRight);
        // Types without an action keep the layout's word for the button.
        if (lockData.actionMsgId > 0) {
            btnRight.setText(lockData.actionMsgId);
        }
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action listener runs before finish(), so any activity it starts is launched
                // from a still-live context. finish() later leads to onStop, so a cancelled event
                // follows this resolve event too.
                AnalyticsHandler.logEvent("sdk_lock_screen_resolve", mapParams);
                if (lockData.actionListener != null) {
                    lockData.actionListener.onClick(v);
                }
                finish();
            }
        });

        // setFinishOnTouchOutside exists only from API 11. On those versions, a touch outside the
        // dialog window is ignored instead of dismissing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The window is resized to the small dialog size on every start, after the layout has been
        // inflated in onCreate.
        UXUtil.resizeDialogActiviy(getWindow(), getResources(), UXUtil.DIALOG_SIZE.SMALL);
        AnalyticsHandler.startSession(this);
        AnalyticsHandler.logEvent("sdk_lock_screen_shown", mapParams);
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; close() adds the jump to the
        // home screen.
        super.onBackPressed();
        close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHandler.logEvent("sdk_lock_screen_cancelled", mapParams);
        AnalyticsHandler.endSession(this);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Removing lock screen");
    }

    /**
     * Shared exit for the left button and back key: the home screen is shown instead of the app
     * that raised the lock, then the activity ends.
     */
    private void close() {
        UXUtil.openHomeScreen(this);
        finish();
    }
}
