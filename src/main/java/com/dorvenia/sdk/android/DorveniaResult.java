package com.dorvenia.sdk.android;

/**
 * Response class for every operation in Bhulok
 */
public class DorveniaResult {
    /**
     * Everything is ok
     */
    public static final int RESULT_OK = 0;

    /**
     * Something went wrong. This indicate a generic error message, more such errors and they should
     * be noted and made available to the clients
     */
    public static final int RESULT_ERROR_GENERIC = 1001;

    /**
     * The requested object is disposed.
     */
    public static final int RESULT_ERROR_OBJECT_DISPOSED = 1002;

    /**
     * The requested object is not yet initialized.
     */
    public static final int RESULT_ERROR_OBJECT_NOT_INITIALIZED = 1003;

    /**
     * The operation performed by user was cancelled manually from the UI.
     */
    public static final int RESULT_ERROR_USER_CANCELED = 1004;

    /**
     * The current version of library is not supported by the backend. User should be asked to
     * update.
     */
    public static final int RESULT_ERROR_VERSION_NOT_SUPPORTED = 1005;

    /**
     * No data connection.
     */
    public static final int RESULT_ERROR_NO_DATA_CONNECTION = 1006;

    /**
     * Account already ported from guest to registered account.
     */
    public static final int RESULT_ERROR_ACCOUNT_ALREADY_MIGRATED = 1007;

    /**
     * Generic error from service
     */
    public static final int RESULT_ERROR_REMOTE_ERROR = 2003;

    /**
     * Service connection problem
     */
    public static final int RESULT_ERROR_SERVICE_UNAVAILABLE = 2001;

    /**
     * Service disconnected
     */
    public static final int RESULT_ERROR_SERVICE_DISCONNECTED = 2002;

    /**
     * The user is not signed in to the Dorvenia app.
     */
    public static final int RESULT_ERROR_NOT_SIGNED_IN_DORVENIA_APP = 3001;

    /**
     * Invalid session or no session available corresponding to the hash of the package and key
     * provided. <br>
     * Get registered again.
     */
    public static final int RESULT_ERROR_INVALID_SESSION = 3002;

    /**
     * Hash of public key is not valid
     */
    public static final int RESULT_ERROR_INVALID_APP_KEY_DIGEST = 3003;

    /**
     * Package not found.
     */
    public static final int RESULT_ERROR_PACKAGE_NOT_FOUND = 3004;

    /**
     * Signature not valid.
     */
    public static final int RESULT_ERROR_SIGNATURE_NOT_VALID = 3005;

    /**
     * Product currently unavailable
     */
    public static final int RESULT_ERROR_PRODUCT_UNAVAILABLE = 4001;

    /**
     * Product not subscribed
     */
    public static final int RESULT_ERROR_PRODUCT_NOT_SUBSCRIBED = 4002;

    /**
     * Product request returned bad response
     */
    public static final int RESULT_ERROR_PRODUCT_BAD_RESPONSE = 4003;

    /**
     * The product and kitty combination doesn't match what was put in by the app.
     */
    public static final int RESULT_ERROR_KITTY_MISMATCH = 5001;

    /**
     * The kitty has insufficient balance to perform this many consumes.
     */
    public static final int RESULT_ERROR_INSUFFICIENT_BALANCE = 5002;

    /**
     * Different currency values for the same product.
     */
    public static final int RESULT_ERROR_CURRENCY_MISMATCH = 5003;

    /**
     * Consumption is not allowed for this customer.
     */
    public static final int RESULT_ERROR_CONSUMPTION_NOT_ALLOWED = 5004;

    /**
     * Consumption is not allowed for this user, but procuring is allowed.
     */
    public static final int RESULT_ERROR_CONSUMPTION_NOT_ALLOWED_BUT_PROCURE_ALLOWED = 5005;

    /**
     * Consumption is not allowed for this user without a paid subscription.
     */
    public static final int RESULT_ERROR_CONSUMPITON_NOT_ALLOWED_BUT_PAID_SUBSCRIBTION_REQUIRED = 5006;

    /**
     * The response of request that created this object.
     */
    int mResponse;

    /**
     * The message to clarify the result.
     */
    String mMessage;

    /**
     * ctor.
     *
     * @param response
     *            The response of request that created this object.
     * @param message
     *            A short text to clarify the result.
     */
    public DorveniaResult(int response, String message) {
        // Any int is accepted. Codes group by range: 0 is OK, 1xxx local client state, 2xxx
        // service connection, 3xxx session and app identity, 4xxx product, 5xxx kitty and
        // consumption.
        mResponse = response;
        mMessage = message;
    }

    /**
     * Returns the response code.
     * @return the response code
     */
    public int getResponse() {
        return mResponse;
    }

    /**
     * Returns the response message
     * @return the response message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Helper method to check for success results
     * @return boolean
     */
    public boolean isSuccess() {
        // Only RESULT_OK counts as success. Every other value, including codes not listed here, is
        // a failure.
        if (mResponse == RESULT_OK)
            return true;
        return false;
    }

    /**
     * Helper method to check for failure results.
     * @return boolean
     */
    public boolean isFailure() {
        // Always the exact complement of isSuccess.
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Log output carries the "BhulokResult" label, not the class name.
        return "BhulokResult [mResponse=" + mResponse + ", mMessage="
                + mMessage + "]";
    }
}
