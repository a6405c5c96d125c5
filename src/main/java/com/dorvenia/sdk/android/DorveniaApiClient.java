package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bhulok.config.ConfigHandler;
import com.bhulok.sdk.android.remote.IRemoteInterface;
import com.bhulok.sdk.android.remote.IRemoteInterfaceCallback;
import com.bhulok.sdk.android.util.AnalyticsHandler;
import com.bhulok.sdk.android.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for the Dorvenia SDK. It talks to the bound remote service when the management app is
 * installed and to the local guest-account handler otherwise. Every listener is called on the UI
 * thread of mActivity, which dispose() keeps so that later calls can still answer 1002.
 */
public class DorveniaApiClient {
	/**
	 * Callback interface for initialization (setup) finished. You must wait for
	 * this callback to be invoked before Dorvenia can work.
	 */
	public interface OnInitializeListener {
		/**
		 * Called to notify that setup is complete.
		 * 
		 * @param result
		 *            The result of the operation.
		 */
		public void onInitializeFinished(DorveniaResult result);
	}

	/**
	 * Callback interface for track app time finished listener.
	 * 
	 */
	public interface onTrackAppTimeListener {

		/**
		 * Called to notify that tracking appTime finished
		 * 
		 * @param result
		 *            The result of the operation.
		 */
		public void onTrackAppTimeFinished(DorveniaResult result);

	};

	/**
	 * Callback interface for async operation finished Listener
	 * 
	 */
	public interface OnAsyncOperationListener {

		/**
		 * Called to notify for the result of async operation
		 * 
		 * @param result
		 *            The result of the operation.
		 */
		public void onAsyncOperationFinished(DorveniaResult result);

	};

	/**
	 * Callback interface for plan subscription finished listener.
	 * 
	 */
	public interface OnPlanSubscribeListener {
		/**
		 * Called to notify that plan subscription is complete.
		 * 
		 * @param result
		 *            The result of the operation.
		 */

		public void onPlanSubscribeFinished(DorveniaResult result);
	};

	/**
	 * Callback interface for on consume finished listener.
	 * 
	 */
	interface OnConsumeListener {
		/**
		 * Called to notify that a consume operation completed.
		 * 
		 * @param result
		 *            The result of the operation.
		 */
		public void onConsumeFinished(DorveniaResult result);
	}

	/**
	 * A DORVENIA account, once registered, makes onAccountRegistered wrap up the guest account.
	 */
	enum ACCOUNT_TYPE {
		GUEST, DORVENIA
	}

	/**
	 * Product ids ending with this suffix are app-time products. They are prefixed with the
	 * package name before being sent, checked and consumed 60 units at a time, and any failure on
	 * them locks the screen.
	 */
	public static final String PRODUCT_APPTIME = ".apptime";

	// Tag for logging
	private static String mDebugTag = "Dorvenia-SDK";
	/**
	 * Static, so the tag and mode are shared by every client instance in the process.
	 */
	private static boolean mDebugMode = false;

	// context activity
	Activity mActivity;
	private String mBase64AppPubKey;
	private String mAppKeyDigest;

	private boolean mInitDone = false;
	private boolean mDisposed = false;

	/**
	 * Set only by flagStartAsync and cleared by flagEndAsync, so at most one named async operation
	 * is in flight.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	/** The remote service for communicating with Dorvenia. */
	private IRemoteInterface mService;

	/** The connection used when binding to the remote service. */
	private ServiceConnection mServiceConn;

	private OnPlanSubscribeListener mOnSubscribeListener;
	private ProgressDialog mProgressDialog;
	private boolean mIsAutoTrackTime;
	private onTrackAppTimeListener mOnTrackAppTimeListener;
	/**
	 * Holds the install state seen at the last initialize(). A change between calls forces a fresh
	 * init on the other backend.
	 */
	private boolean mIsDorveniaAppInstalled = false;
	private GuestAccountHandler mGuestAcHandler;

	private ManualAppTimeTracker mManualAppTimeTracker;

	/**
	 * Constructor for DorveniaApiClient. You need to provide a {@link Activity}
	 * where the lifecycle methods will be called and your app's public key.
	 * 
	 * @param activity
	 * @param base64AppPubKey
	 */
	public DorveniaApiClient(Activity activity, String base64AppPubKey) {
		// These checks run outside the try, so whatever they raise is not turned into a lock
		// screen.
		Util.checkNotNull(activity, "activity");
		Util.checkNotNull(base64AppPubKey, "App public key");
		try {
			mActivity = activity;
			mBase64AppPubKey = base64AppPubKey;
			// Verify that the public key format is correct before doing
			// anything else.
			Security.generatePublicKey(mBase64AppPubKey);
			// The SHA-1 digest of the key's UTF-8 bytes identifies this app in every service and
			// guest-handler call.
			mAppKeyDigest = Security.generateSHA1Digest(mBase64AppPubKey
					.getBytes("UTF-8"));

			mManualAppTimeTracker = new ManualAppTimeTracker(this);
			
			mGuestAcHandler = new GuestAccountHandler(mActivity, mAppKeyDigest,
					this);
			logDebug("Dorvenia object created.");
		} catch (Exception e) {
			Log.wtf(mDebugTag, e);
			lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_APP_CONFIG, 2101);
		}
	}

	/**
	 * <p>
	 * Starts up initialization work for Dorvenia. You MUST call this method and
	 * wait for the callback before you can make calls to any other method. The
	 * listener is called when setup is done. You must call dispose() to
	 * clean up private resources after you are done
	 */
	public void initialize(final OnInitializeListener listener) {
		logInfo("STARTING DORVENIA INIT >>>");

		// When the screen is not interactive, init is skipped and the listener is never called.
		if (!checkScreenOn()) {
			logDebug("Screen is not On. Ignoring dorvenia init");
			return;
		}

		// Starts false, so the first call on a device with the app installed clears init and
		// switches to the remote path.
		boolean isNowDorveniaAppInstalled = Util.isDorveniaAppAvailable(mActivity);
		if(mIsDorveniaAppInstalled != isNowDorveniaAppInstalled){
			setInitDone(false);
			mIsDorveniaAppInstalled = isNowDorveniaAppInstalled;
		}
		
		// This runs before the disposed check. dispose() clears mInitDone, so a disposed object
		// always falls through to the check below.
		if (isInitDone()) {
			logDebug("Thanks but init already done.");
			dismissProgressDialog();
			notifyInializeFinishedListener(listener, new DorveniaResult(
					DorveniaResult.RESULT_OK, "Init already done."));
			return;
		}
		
		if (isDisposed()) {
			notifyInializeFinishedListener(listener, new DorveniaResult(
					DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED, "Object already disposed"));
			return;
		}
		
		if (mIsDorveniaAppInstalled) {
			followRemoteServicePath(listener);
		} else {
			// Dorvenia app not installed. Following Local SDK path
			followLocalSDKPath(listener);
		}
	}

	@SuppressLint("NewApi")
	private boolean checkScreenOn() {
		PowerManager powerManager = (PowerManager) mActivity
				.getSystemService(Context.POWER_SERVICE);
		// isInteractive() exists from API 20; older levels only have isScreenOn(). The version
		// check is why the lint warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return powerManager.isInteractive();
		} else {
			return powerManager.isScreenOn();
		}
	}

	private void followLocalSDKPath(OnInitializeListener listener) {
		logInfo("Following Local SDK path >>>");
		showProgressDialog();
		mGuestAcHandler.guestRegister(listener);
	}

	private void followRemoteServicePath(final OnInitializeListener listener) {
		logInfo("Following Remote Service path >>>");

		// An existing binding is reused, and only the app authentication is repeated.
		if (mService != null) {
			try {
				// just do a appAuth. BIND_AUTO_CREATE binds service
				doRemoteServiceAppAuth(listener);
			} catch (RemoteException e) {
				Log.wtf("Dorvenia-SDK", e);
				notifyInializeFinishedListener(
						listener,
						new DorveniaResult(DorveniaResult.RESULT_ERROR_REMOTE_ERROR,
								"Dorvenia service remote error. Try reopening the app"));
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_INIT_FAILED, 2104);
			}
			return;
		}

		// A connection left from an earlier bind, e.g. before a disconnect, is released first.
		if (mServiceConn != null) {
			mActivity.unbindService(mServiceConn);
		}
		// bind to dorvenia service
		mServiceConn = new ServiceConnection() {

			// Clearing mService and init means the next initialize() binds again instead of
			// reusing a dead binder.
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Bhulok service disconnected.");
				mService = null;
				setInitDone(false);
				notifyInializeFinishedListener(
						listener,
						new DorveniaResult(
								DorveniaResult.RESULT_ERROR_SERVICE_DISCONNECTED,
								"Dorvenia service disconnected. Try reopening the app"));
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_SERVICE_DISCONNECTED,
						2102);
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					// The connection can arrive after dispose(); it is ignored then.
					if (mDisposed) {
						return;
					}

					logDebug("Bhulok service connected. name: "
							+ name.getPackageName());

					// Only a binder from the management app's package is accepted. Any other
					// package locks the screen.
					if (!"com.dorvenia.app.mgmt".equals(name.getPackageName())) {
						notifyInializeFinishedListener(
								listener,
								new DorveniaResult(DorveniaResult.RESULT_ERROR_PACKAGE_NOT_FOUND,
										"Service connected to wrong app. Aborting"));
						lockScreen(
								LockHandler.LOCK_TYPE.LOCK_TYPE_INSTALL,
								2103);
					} else {
						mService = IRemoteInterface.Stub.asInterface(service);
						doRemoteServiceAppAuth(listener);
					}
				} catch (RemoteException e) {
					Log.wtf("Dorvenia-SDK", e);
					notifyInializeFinishedListener(
							listener,
							new DorveniaResult(
									DorveniaResult.RESULT_ERROR_REMOTE_ERROR,
									"Dorvenia service remote error. Try reopening the app"));
					lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_INIT_FAILED,
							2104);
				}
			}
		};

		showProgressDialog();
		// Setting the package makes the intent explicit. Newer Android versions refuse bindService
		// with an implicit intent.
		Intent intent = new Intent(IRemoteInterface.class.getName());
		intent.setPackage("com.dorvenia.app.mgmt");
		boolean bindSucceeded = mActivity.bindService(
				intent, mServiceConn, Context.BIND_AUTO_CREATE);
		logDebug("Dorvenia service bound requested: " + bindSucceeded);
		if (!bindSucceeded) {
			notifyInializeFinishedListener(listener, new DorveniaResult(DorveniaResult.RESULT_ERROR_REMOTE_ERROR,
					"Dorvenia service remote error. Try reopening the app"));
			lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_INIT_FAILED, 2104);
		}
	}

	/**
	 * Notify the initialization listener
	 * 
	 * @param listener
	 * @param dorveniaResult
	 */
	void notifyInializeFinishedListener(final OnInitializeListener listener,
			final DorveniaResult dorveniaResult) {
		// Results for a null listener are dropped.
		if (listener == null || mActivity == null) {
			return;
		}
		// Callers run on binder or background threads, so the listener is posted to the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onInitializeFinished(dorveniaResult);
			}
		});
	}

	/**
	 * Returns whether init is done or not
	 * 
	 * @return
	 */
	public boolean isInitDone() {
		return mInitDone;
	}

	/**
	 * Returns whether the object is already disposed or not
	 * 
	 * @return
	 */
	public boolean isDisposed() {
		return mDisposed;
	}

	void setInitDone(boolean isInitDone) {
		mInitDone = isInitDone;
	}

	/**
	 * Call when {@link Activity}'s or {@link Fragment}'s onDestroy is called.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null && mActivity != null) {
			logDebug("Unbinding dorvenia service.");
			mActivity.unbindService(mServiceConn);
		}
		dismissProgressDialog();
		mDisposed = true;
		mInitDone = false;
		mServiceConn = null;
		mService = null;
		mIsAutoTrackTime = false;
		mIsDorveniaAppInstalled = false;
		mGuestAcHandler = null;
		// Releases the client that lockScreen handed to LockHandler.
		LockHandler.disposeDorveniaApiClient();
	}

	/**
	 * 
	 * Automatically start and stop app time tracking through out the app life
	 * cycle For Honeycomb and below this has to be handled manually by calling
	 * startAppTime() on every onResume() and stopAppTime() on every onPause()
	 * lifecycle method for every activity.
	 * 
	 * @param listener
	 *            - Callback to tell the listener
	 */
	public void trackAppTime(onTrackAppTimeListener listener) {
		logDebug("Entering trackAppTime");

		if (isDisposed()) {
			notifyTrackAppTimeFinishedListener(listener, new DorveniaResult(
					DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED, "Object already disposed"));
			return;
		}

		if (!isInitDone()) {
			notifyTrackAppTimeFinishedListener(
					listener,
					new DorveniaResult(DorveniaResult.RESULT_ERROR_OBJECT_NOT_INITIALIZED,
							"Object not initialized. Call initialize() first."));
			return;
		}

		// Below API 14, automatic tracking is refused with 1005. Callers must use startAppTime()
		// and stopAppTime() per activity instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notifyTrackAppTimeFinishedListener(
					listener,
					new DorveniaResult(
							DorveniaResult.RESULT_ERROR_VERSION_NOT_SUPPORTED,
							"For Android Honeycomb and below (API 13 and below) "
									+ "use startConsume and endConsume in every activities onResume"
									+ " and onPause callbacks."));
			return;
		}

		doAppTimeTracking(true, listener);
	}

	private void notifyTrackAppTimeFinishedListener(
			final onTrackAppTimeListener listener, final DorveniaResult dorveniaResult) {
		if (listener == null || mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onTrackAppTimeFinished(dorveniaResult);
			}
		});

	}

	/**
	 * 
	 * Call in every application/Activity onResume callback to track the app
	 * time
	 * 
	 * @throws DorveniaException
	 * 
	 */
	public void startAppTime() throws DorveniaException {
		logDebug("Entering startAppTime");
		checkNotDisposed();
		checkInitDone("startAppTime");
		doAppTimeTracking(false, null);
	}

	/**
	 * Call in every application/Activity onPause callback to track the app time
	 * 
	 * @throws DorveniaException
	 * 
	 */
	public void stopAppTime() throws DorveniaException{
		logDebug("Entering stopAppTime");
		// Unlike startAppTime(), this runs no disposed or init check before delegating.
		mManualAppTimeTracker.stopAppTime();
	}

	/**
	 * 
	 * Checks whether a plan is subscribed or not (!= isFree) for the current
	 * production productId passed. Consumption is not registered/counted in
	 * this call (or wont add to plan consumption pool).
	 * 
	 * @param productId
	 *            - ID of the product.
	 * @return true, if product enabled & false, if product disabled.
	 * @throws DorveniaException
	 */
	public boolean isPlanSubscribed(String productId) throws DorveniaException {
		logDebug("Enter isPlanSubscribed");

		checkNotDisposed();
		checkInitDone("isPlanSubscribed");
		if (mIsDorveniaAppInstalled) {
			try {
				// This is a blocking binder call. isPlanSubscribedAsync exists to keep it off the
				// UI thread.
				return mService.isPlanSubscribed(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId));
			} catch (RemoteException e) {
				throw new DorveniaException(
						DorveniaResult.RESULT_ERROR_REMOTE_ERROR, e.getMessage(), e);
			}

		} else {
			return mGuestAcHandler.isPlanSubscribed(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId));
		}
	}

	/**
	 * Runs the {@link #isPlanSubscribed(String)} method in a background &
	 * notifies on a {@link OnAsyncOperationListener} given.
	 * 
	 * @param productId
	 *            - The product Id
	 * @param listener
	 *            - callback listener for notification.
	 */
	public void isPlanSubscribedAsync(final String productId,
			final OnAsyncOperationListener listener) {
		// Each call starts a new thread. False maps to 4002, and any exception, including
		// DorveniaException, maps to 1001 carrying its message.
		new Thread(new Runnable() {
			public void run() {
				try {
					boolean isEnabled = isPlanSubscribed(productId);
					if (isEnabled) {
						notifyAsyncOperationListener(listener,
								new DorveniaResult(DorveniaResult.RESULT_OK, "product enabled"));
					} else {
						notifyAsyncOperationListener(listener,
								new DorveniaResult(
										DorveniaResult.RESULT_ERROR_PRODUCT_NOT_SUBSCRIBED,
										"product disabled"));
					}
				} catch (Exception e) {
					notifyAsyncOperationListener(listener,
							new DorveniaResult(DorveniaResult.RESULT_ERROR_GENERIC, e.getMessage()));
				}
			}
		}).start();
	}

	/**
	 * 
	 * Checks whether the plan subscribed is free for the current production
	 * productId passed. Consumption is not registered/counted in this call (or
	 * wont add to plan consumption pool).
	 * 
	 * @param productId
	 *            - ID of the product.
	 * @return true, if product is a free plan & false, if product is not free.
	 * @throws DorveniaException
	 */
	public boolean isFreePlanSubscribed(String productId)
			throws DorveniaException {
		logDebug("Enter isFreePlanSubscribed");

		checkNotDisposed();
		checkInitDone("isFreePlanSubscribed");
		if (mIsDorveniaAppInstalled) {
			try {
				return mService.isFreePlanSubscribed(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId));
			} catch (RemoteException e) {
				throw new DorveniaException(
						DorveniaResult.RESULT_ERROR_REMOTE_ERROR, e.getMessage(), e);
			}

		} else {
			return mGuestAcHandler.isFreePlanSubscribed(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId));
		}
	}

	/**
	 * Runs the {@link #isFreePlanSubscribed(String)} method in a background &
	 * notifies on a {@link OnAsyncOperationListener} given.
	 * 
	 * @param productId
	 *            - The product Id
	 * @param listener
	 *            - callback listener for notification.
	 */
	public void isFreePlanSubscribedAsync(final String productId,
			final OnAsyncOperationListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					boolean isEnabled = isFreePlanSubscribed(productId);
					if (isEnabled) {
						notifyAsyncOperationListener(listener,
								new DorveniaResult(DorveniaResult.RESULT_OK, "product enabled"));
					} else {
						notifyAsyncOperationListener(listener,
								new DorveniaResult(
										DorveniaResult.RESULT_ERROR_PRODUCT_NOT_SUBSCRIBED,
										"product disabled"));
					}
				} catch (Exception e) {
					// Unlike isPlanSubscribedAsync, this logs the exception before reporting 1001.
					Log.wtf(mDebugTag, e);
					notifyAsyncOperationListener(listener,
							new DorveniaResult(DorveniaResult.RESULT_ERROR_GENERIC, e.getMessage()));
				}
			}
		}).start();
	}

	private void notifyAsyncOperationListener(
			final OnAsyncOperationListener listener, final DorveniaResult result) {
		if (mActivity == null || listener == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onAsyncOperationFinished(result);
			}
		});

	}

	/**
	 * <p>
	 * Starts the plan subscription flow.
	 * </p>
	 * 
	 * <p>
	 * The listener is called upon completion.
	 * </p>
	 * 
	 * @param activity
	 *            The calling activity.
	 * @param productId
	 *            The product id which the application wants to subscribe.
	 * @param listener
	 *            The listener to notify when the subscription flow has finished
	 */
	public void startPlanSubscribeFlow(final Activity activity, String productId,
			final OnPlanSubscribeListener listener) {
		try {
			// Stored in a field, so only the most recent flow's listener receives the outcome
			// delivered through onActivityResult.
			mOnSubscribeListener = listener;
			showPlanScreen(productId, true);
		} catch (Exception e) {
			Log.wtf("Dorvenia-SDK", e);
			// Clears any pending async flag so a failed launch doesn't block the next operation.
			flagEndAsync();
			if (listener != null) {
				notifyPlanSubscribeListener(listener, new DorveniaResult(DorveniaResult.RESULT_ERROR_GENERIC,
						"Failed to start the product screen."));
			}
		}
	}

	private void notifyPlanSubscribeListener(
			final OnPlanSubscribeListener listener, final DorveniaResult result) {

		if (mActivity == null || listener == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onPlanSubscribeFinished(result);
			}
		});

	}

	void canConsume(final String productId, final OnConsumeListener listener) {

		if (isDisposed()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED, "Object already disposed"));
			return;
		}

		if (!isInitDone()) {
			notifyConsumeFinishedListener(
					listener,
					new DorveniaResult(DorveniaResult.RESULT_ERROR_OBJECT_NOT_INITIALIZED,
							"Object not initialized. Call initialize() first."));
			return;
		}

		logInfo("Enter canConsume, productId: " + productId);

		// App-time products are checked 60 units at a time; every other product uses 1.
		int units = 1;
		if (isAppTimeProduct(productId)) {
			units = 60;
		}

		// Final copy so the anonymous callback can pass the unit count to handleOnConsumeResult.
		final int fUnits = units;

		if (mIsDorveniaAppInstalled) {
			try {
				mService.canConsume(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId), units,
						new IRemoteInterfaceCallback.Stub() {
							public void onComplete(int resultCode,
									String message, String data)
									throws RemoteException {
								logDebug("canConsume onComplete, resultCode:"
										+ resultCode + " ,message: " + message
										+ " ,data: " + data);
								handleOnConsumeResult(productId, fUnits,
										resultCode, message, listener, false);
							}
						});
			} catch (RemoteException e) {
				notifyConsumeFinishedListener(listener, new DorveniaResult(
						DorveniaResult.RESULT_ERROR_REMOTE_ERROR, e.getMessage()));
			}
		} else {
			mGuestAcHandler.canConsume(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId), fUnits,
					listener);
		}
	}

	void consume(final String productId, final OnConsumeListener listener) {
		int units = 1;

		if (isAppTimeProduct(productId)) {
			units = 60;
		}

		consume(productId, units, listener);
	}

	void consume(final String productId, final int units,
			final OnConsumeListener listener) {
		logInfo("Enter consume, productId: " + productId + ", units: " + units);

		Util.checkNotNull(productId, "productId");

		// Zero units returns at once, and the listener is never called.
		if (units == 0) {
			return;
		}

		if (isDisposed()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED, "Object already disposed"));
			return;
		}

		if (!isInitDone()) {
			notifyConsumeFinishedListener(
					listener,
					new DorveniaResult(DorveniaResult.RESULT_ERROR_OBJECT_NOT_INITIALIZED,
							"Object not initialized. Call initialize() first."));
			return;
		}

		if (mIsDorveniaAppInstalled) {
			try {
				mService.consume(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId), units,
						new IRemoteInterfaceCallback.Stub() {
							public void onComplete(int resultCode,
									String message, String data)
									throws RemoteException {
								logDebug("consume onComplete, resultCode:"
										+ resultCode + " ,message: " + message
										+ " ,data: " + data);
								handleOnConsumeResult(productId, units,
										resultCode, message, listener, false);
							}
						});
			} catch (RemoteException e) {
				notifyConsumeFinishedListener(listener, new DorveniaResult(
						DorveniaResult.RESULT_ERROR_REMOTE_ERROR, e.getMessage()));
			}
		} else {
			mGuestAcHandler.consume(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId), units,
					listener);
		}
	}

	/**
	 * Maps service result codes to client result codes. For app-time products each failure also
	 * shows the matching lock screen. Other products only receive the code.
	 */
	void handleOnConsumeResult(final String productId, final int units,
			final int resultCode, final String message,
			final OnConsumeListener listener, boolean isProcure) {
		logInfo("Enter handleOnConsumeResult ==> productId: " + productId
				+ ", units: " + units + " resultCode: " + resultCode
				+ " message: " + message);

		int result = DorveniaResult.RESULT_OK;
		switch (resultCode) {
		case 0:
			result = DorveniaResult.RESULT_OK;
			break;

		case 201:
			result = DorveniaResult.RESULT_ERROR_NO_DATA_CONNECTION;
			if (isAppTimeProduct(productId)) {
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION,
						resultCode);
			}
			break;

		case 1208:
			result = DorveniaResult.RESULT_ERROR_ACCOUNT_ALREADY_MIGRATED;
			if (isAppTimeProduct(productId)) {
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED,
						resultCode);
			}
			break;

		case 1501:
			result = DorveniaResult.RESULT_ERROR_PRODUCT_NOT_SUBSCRIBED;
			if (isAppTimeProduct(productId)) {
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT,
						resultCode);
			}
			break;

		case 1602:
			result = DorveniaResult.RESULT_ERROR_INSUFFICIENT_BALANCE;
			if (isAppTimeProduct(productId)) {
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_INSUFFICIENT_BALANCE,
						resultCode);
			}
			break;

		// For an app-time product, the first 1632 triggers one procure. Procure results arrive
		// with isProcure true, so a second 1632 falls through to 5005 instead of looping.
		case 1632:
			result = DorveniaResult.RESULT_ERROR_CONSUMPTION_NOT_ALLOWED_BUT_PROCURE_ALLOWED;
			if (isAppTimeProduct(productId) && !isProcure) {
				procure(productId, units, new OnConsumeListener() {
					@Override
					public void onConsumeFinished(DorveniaResult result) {
						// This result is the procure outcome, not the outer mapped code. Success
						// reports 0, and failure reports 5002 and locks.
						if (result.isSuccess()) {
							notifyConsumeFinishedListener(listener,
									new DorveniaResult(DorveniaResult.RESULT_OK, message));
						} else {
							notifyConsumeFinishedListener(listener,
									new DorveniaResult(
											DorveniaResult.RESULT_ERROR_INSUFFICIENT_BALANCE,
											message));
							if (isAppTimeProduct(productId)) {
								lockScreen(
										LockHandler.LOCK_TYPE.LOCK_TYPE_INSUFFICIENT_BALANCE,
										resultCode);
							}
						}
					}
				});
				// Returns so the outer 5005 is not also reported. The listener hears only the
				// procure outcome.
				return;
			}
			break;

		case 1633:
			result = DorveniaResult.RESULT_ERROR_CONSUMPITON_NOT_ALLOWED_BUT_PAID_SUBSCRIBTION_REQUIRED;
			if (isAppTimeProduct(productId)) {
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED,
						resultCode);
			}
			break;
			
		default:
			result = DorveniaResult.RESULT_ERROR_CONSUMPTION_NOT_ALLOWED;
			if (isAppTimeProduct(productId)) {
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_CONSUMPTION_NOT_ALLOWED,
						resultCode);
			}
			break;

		}
		notifyConsumeFinishedListener(listener, new DorveniaResult(
				result, message));
	}

	private void notifyConsumeFinishedListener(
			final OnConsumeListener listener, final DorveniaResult dorveniaResult) {
		if (listener == null || mActivity == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onConsumeFinished(dorveniaResult);
			}
		});
	}

	/**
	 * Follows the same guards and backend choice as consume(). Its service callback passes
	 * isProcure true into handleOnConsumeResult.
	 */
	void procure(final String productId, final int units,
			final OnConsumeListener listener) {

		Util.checkNotNull(productId, "productId");

		if (units == 0) {
			return;
		}

		if (isDisposed()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED, "Object already disposed"));
			return;
		}

		if (!isInitDone()) {
			notifyConsumeFinishedListener(
					listener,
					new DorveniaResult(DorveniaResult.RESULT_ERROR_OBJECT_NOT_INITIALIZED,
							"Object not initialized. Call initialize() first."));
			return;
		}

		logInfo("Enter procure, productId: " + productId + ", units: " + units);

		if (mIsDorveniaAppInstalled) {
			try {
				mService.procure(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId), units,
						new IRemoteInterfaceCallback.Stub() {
							public void onComplete(int resultCode,
									String message, String data)
									throws RemoteException {
								logDebug("consume onComplete, resultCode:"
										+ resultCode + " ,message: " + message
										+ " ,data: " + data);
								handleOnConsumeResult(productId, units,
										resultCode, message, listener, true);
							}
						});
			} catch (RemoteException e) {
				notifyConsumeFinishedListener(listener, new DorveniaResult(
						DorveniaResult.RESULT_ERROR_REMOTE_ERROR, e.getMessage()));
			}
		} else {
			mGuestAcHandler.procure(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId), units,
					listener);
		}
	}

	/**
	 * Turns debug logging to Logcat on or off. Turn off for production
	 * 
	 * @param enable
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugMode = enable;
	}

	/**
	 * Turns debug logging to Logcat on or off. Turn off for production
	 * 
	 * @param logTag
	 *            - The log tag to use
	 * @param enable
	 */
	public void enableDebugLogging(String logTag, boolean enable) {
		mDebugTag = logTag;
		mDebugMode = enable;
	}

	/**
	 * Returns the current SDK version
	 * 
	 * @return - SDK Version
	 */
	public String getSDKVersion() {
		return "0.0.1";
	}

	/**
	 * Returns the current SDK API Level.
	 * 
	 * @return - SDK API Level
	 */
	public int getSDKAPILevel() {
		return Constants.SDK_API_LEVEL;
	}

	/**
	 * Handles an activity result that's part of the plan subscription flow.
	 * If you are calling
	 * {@link #startPlanSubscribeFlow(Activity, String, OnPlanSubscribeListener)}
	 * , then you must call this method from your Activity's
	 * onActivityResult method. This method MUST be called from
	 * the UI thread of the Activity.
	 * 
	 * @param requestCode
	 *            The requestCode as you received it.
	 * @param resultCode
	 *            The resultCode as you received it.
	 * @param data
	 *            The data (Intent) as you received it.
	 * @return Returns true if the result was related to a plan subscription
	 *         flow and was handled; false otherwise, in which case you should
	 *         handle it normally.
	 */

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
			throws DorveniaException {

		logDebug("handleActivityResult, requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", data: " + data);
		// 3004 is the request code showPlanScreen uses. The welcome screen opened during init uses
		// the same code, so its result also goes to mOnSubscribeListener, which may be null and
		// then dropped.
		if (requestCode != 3004) {
			return false;
		}

		checkNotDisposed();
		checkInitDone("handleActivityResult");

		DorveniaResult result;
		flagEndAsync();
		if (resultCode == Activity.RESULT_OK) {
			result = new DorveniaResult(DorveniaResult.RESULT_OK, "Success");
			notifyPlanSubscribeListener(mOnSubscribeListener, result);

		} else if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Plan choose canceled - Response: ");
			result = new DorveniaResult(
					DorveniaResult.RESULT_ERROR_USER_CANCELED,
					"User canceled.");
			notifyPlanSubscribeListener(mOnSubscribeListener, result);

		} else {
			logDebug("Unknown purchase response");
			result = new DorveniaResult(
					DorveniaResult.RESULT_ERROR_PRODUCT_BAD_RESPONSE,
					"Error - Unknow response during plan selection.");
			notifyPlanSubscribeListener(mOnSubscribeListener, result);
		}
		return true;
	}

	/**
	 * Debug, info, warn and string-error logs are emitted only in debug mode. logError(Throwable)
	 * always logs.
	 */
	static void logDebug(String msg) {
		if (mDebugMode) {
			Log.d(mDebugTag, msg);
		}
	}

	static void logInfo(String msg) {
		if (mDebugMode) {
			Log.i(mDebugTag, msg);
		}
	}

	static void logError(String msg) {
		if (mDebugMode) {
			Log.e(mDebugTag, msg);
		}
	}

	static void logError(Throwable tr) {
		Log.wtf(mDebugTag, tr);
	}

	static void logWarn(String msg) {
		if (mDebugMode) {
			Log.w(mDebugTag, msg);
		}
	}

	void checkNotDisposed() throws DorveniaException {
		if (mDisposed) {
			throw new DorveniaException(DorveniaResult.RESULT_ERROR_OBJECT_DISPOSED,
					"Bhulok was disposed of, so it cannot be used.");
		}
	}

	void checkInitDone(String operation) throws DorveniaException {
		if (!isInitDone()) {
			logError("Illegal state for operation (" + operation
					+ "): Bhulok is not set up.");
			throw new DorveniaException(
					DorveniaResult.RESULT_ERROR_OBJECT_NOT_INITIALIZED,
					"Bhulok is not set up. Can't perform operation: "
							+ operation);
		}
	}

	/**
	 * Throws 1001 if another async operation is in flight. Otherwise it records this operation's
	 * name for the error message and the end log.
	 */
	void flagStartAsync(String operation) throws DorveniaException {
		if (mAsyncInProgress) {
			throw new DorveniaException(DorveniaResult.RESULT_ERROR_GENERIC,
					"Can't start async operation (" + operation
							+ ") because another async operation("
							+ mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void doRemoteServiceAppAuth(final OnInitializeListener listener)
			throws RemoteException {

		mService.appAuth(mAppKeyDigest, "1234", null,
				new IRemoteInterfaceCallback.Stub() {
					public void onComplete(int resultCode, String message,
							String data) throws RemoteException {

						logDebug("doAppAuth onComplete resultCode: "
								+ resultCode + ", message:" + message
								+ ", data: " + data);
						// A success code alone is not enough. The returned data must also verify
						// as a signature over the management app's certificate fingerprint.
						if (resultCode == 0) {
							if (checkSignature(data)) {
								onAccountRegistered(ACCOUNT_TYPE.DORVENIA,
										listener);
							} else {
								notifyInializeFinishedListener(
										listener,
										new DorveniaResult(
												DorveniaResult.RESULT_ERROR_SIGNATURE_NOT_VALID,
												"Signature not valid"));
								lockScreen(
										LockHandler.LOCK_TYPE.LOCK_TYPE_SIGNATURE_INVALID,
										1432);
							}
						} else {
							notifyInializeFinishedListener(
									listener,
									new DorveniaResult(
											mapResultCodeToDorveniaResultCode(resultCode),
											message));
							lockScreen(
									LockHandler
											.mapResultCodeToLockType(resultCode),
									resultCode);
						}
					}

				});
	}

	@SuppressWarnings("unused")
	private void initGesture() {
		GestureHelper.getInstance(mActivity.getApplicationContext())
				.addGestureView(
						mActivity,
						mService,
						mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, PRODUCT_APPTIME));
	}

	int mapResultCodeToDorveniaResultCode(int resultCode) {

		// Every service error code maps to the generic failure code
		return DorveniaResult.RESULT_ERROR_GENERIC;
	}

	void onAccountRegistered(final ACCOUNT_TYPE acType,
			OnInitializeListener listener) {
		logDebug("Yippee, Account registration and security check succesfull, a/c type: "
				+ acType);

		// Init is marked done before any listener runs, so calls made from the listener pass
		// checkInitDone.
		setInitDone(true);
		dismissProgressDialog();
		// The first run also shows the welcome screen, whose result goes to the plan listener.
		// Init has succeeded either way, so the init listener hears it.
		checkForWelcomeScreen();
		notifyInializeFinishedListener(listener, new DorveniaResult(
				DorveniaResult.RESULT_OK, "Init successful."));

		// The guest account is wrapped up once a Dorvenia account has taken over.
		if (acType == ACCOUNT_TYPE.DORVENIA && mGuestAcHandler != null) {
			mGuestAcHandler.wrapUpGuestAccount();
		}

	}

	/**
	 * Any exception while fetching the fingerprint or verifying counts as an invalid signature.
	 */
	boolean checkSignature(String signature) {
		try {
			String signedData = Security
					.getCertificateFingerprint(mActivity,
							"com.dorvenia.app.mgmt");
			return Security.verifyAppAuthSignature(mBase64AppPubKey,
					signedData, signature);
		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	/**
	 * Only app-time ids are changed. For example, package "com.example.game" with ".apptime"
	 * becomes "com.example.game.apptime". The productId must not be null, since endsWith is called
	 * on it.
	 */
	private String modifyIfAppTimeProduct(Activity activity, String productId) {
		if (isAppTimeProduct(productId)) {
			productId = activity.getPackageName() + productId;
		}
		return productId;
	}

	private boolean isAppTimeProduct(final String productId) {
		if (productId.endsWith(PRODUCT_APPTIME)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The canConsume check runs on a new thread. Only success continues to tracking; on failure
	 * nothing more happens in this method, and the listener passed in is not called from here.
	 */
	private void doAppTimeTracking(final boolean isAuto,
			final onTrackAppTimeListener listener) {
		showProgressDialog();

		// Kept so requestForPlanSubscribeFlow can resume the same tracking mode and listener after
		// a subscription.
		mIsAutoTrackTime = isAuto;
		mOnTrackAppTimeListener = listener;

		new Thread(new Runnable() {

			@Override
			public void run() {
				canConsume(PRODUCT_APPTIME, new OnConsumeListener() {
					@Override
					public void onConsumeFinished(DorveniaResult result) {
						logDebug("canConsume onConsumeFinished result:"
								+ result);
						dismissProgressDialog();
						if (result.isSuccess()) {
							startTrackingAppTime(isAuto, listener);
						}
					}
				});

			}
		}).start();
	}

	private void startTrackingAppTime(boolean isAuto,
			onTrackAppTimeListener listener) {
		// Only auto mode notifies the listener. Manual mode is started through startAppTime() and
		// has no listener.
		if (isAuto) {
			AutoAppTimeTracker.start(mActivity, mBase64AppPubKey);
			notifyTrackAppTimeFinishedListener(listener, new DorveniaResult(DorveniaResult.RESULT_OK,
					"Success in auto tracking"));
		}else{
			mManualAppTimeTracker.startAppTime();
		}
	}

	/**
	 * Reached from lockScreen when a paid subscription is required. A successful subscription
	 * resumes tracking with the stored mode; anything else reports 1004.
	 */
	void requestForPlanSubscribeFlow() {
		startPlanSubscribeFlow(mActivity, PRODUCT_APPTIME,
				new OnPlanSubscribeListener() {
					@Override
					public void onPlanSubscribeFinished(DorveniaResult result) {
						logDebug("OnPlanSelectFinishedListener, result: "
								+ result);
						if (result.isSuccess()) {
							startTrackingAppTime(mIsAutoTrackTime,
									mOnTrackAppTimeListener);
						} else {
							notifyTrackAppTimeFinishedListener(
									mOnTrackAppTimeListener, new DorveniaResult(
											DorveniaResult.RESULT_ERROR_USER_CANCELED,
											"User canceled the Apptime activation"));
						}
					}
				});
	}

	/**
	 * Returns true only on the first run, whether or not the config actually shows the screen. An
	 * exception returns false.
	 */
	private boolean checkForWelcomeScreen() {
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mActivity);
			// The flag lives in the app's default shared preferences, so it persists across client
			// instances and launches.
			boolean isShown = pref.getBoolean("isWelcomeScreenShown", false);
			logDebug("isWelcomeScreenShown: " + isShown);

			if (isShown) {
				return false;
			}

			// Logging dev welcome screen event in analytics
			Map<String, String> params = new HashMap<String, String>();
			params.put("app_id", mActivity.getPackageName());
			AnalyticsHandler.logEvent("sdk_dev_app_initilized", params);

			if (ConfigHandler.getConfig().getDevSDK().isShowWelcomeScreen()) {
				showPlanScreen(PRODUCT_APPTIME, false);
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("isWelcomeScreenShown", true);
			// commit() writes synchronously, so the flag is stored before init finishes.
			editor.commit();

			return true;

		} catch (Exception e) {
			logError(e);
		}
		return false;
	}

	/**
	 * Opens the management app's screen by action when it is installed, or the local
	 * WelcomeActivity otherwise. Both are launched with request code 3004.
	 */
	private void showPlanScreen(String productId, boolean disposeAfterSubscribe) {
		Intent intent;
		if (mIsDorveniaAppInstalled) {
			intent = new Intent("com.bhulok.app.welcome");
			intent.setPackage("com.dorvenia.app.mgmt");
		} else {
			intent = new Intent(mActivity, WelcomeActivity.class);
		}
		intent.putExtra("appKeyDigest", mAppKeyDigest);
		intent.putExtra("pid",
				modifyIfAppTimeProduct(mActivity, productId));
		intent.putExtra("aid", mActivity.getPackageName());
		intent.putExtra("disposeAfterSub", disposeAfterSubscribe);
		// The result reaches the host activity's onActivityResult, which must forward it to
		// onActivityResult here.
		mActivity.startActivityForResult(intent, 3004);
	}

	void showProgressDialog() {
		if (mActivity == null)
			return;

		logDebug("Showing progress dialog");
		mProgressDialog = Utils.getProgressDialog(mActivity, "Please wait...");
		mProgressDialog.show();
	}

	void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
			logDebug("Dismissing progress dialog");
		}
	}

	/**
	 * Put App in locked state.User is presented with Messages from the reasons
	 * retrieved from LockHandler.
	 * <p>
	 * 
	 * For retrieving reasons/messages please check <link>LockHandler</link>
	 * class
	 * 
	 * @param lockType
	 *            - {@link LockHandler.LOCK_TYPE}
	 * @param errorCode
	 */
	void lockScreen(LockHandler.LOCK_TYPE lockType, int errorCode) {
		logDebug("showing lock screen: lock: " + lockType + " ,errorCode: "
				+ errorCode);
		// After dispose() no lock is shown.
		if (mActivity == null || mDisposed)
			return;

		dismissProgressDialog();
		// A paid-subscription lock opens the plan flow instead of the lock activity.
		if (LockHandler.LOCK_TYPE.LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED == lockType) {
			requestForPlanSubscribeFlow();
		} else {
			// LockHandler keeps this client for the lock activity until dispose() releases it.
			LockHandler.saveDorveniaApiClient(this);
			Intent intent = new Intent(mActivity, LockActivity.class);
			intent.putExtra("errorCode", errorCode);
			intent.putExtra("lockCode",
					lockType.toString());
			mActivity.startActivity(intent);
		}
	}

}
