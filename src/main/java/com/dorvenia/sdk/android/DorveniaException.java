package com.dorvenia.sdk.android;

/**
 * Exception class used for error messages from Dorvenia's sub systems.
 */
public class DorveniaException extends Exception {
    private static final long serialVersionUID = 8245118321193488938L;
    /**
     * Kept so callers can read the response code, not just the message.
     */
    private DorveniaResult mResult;

    /**
     * ctor.
     *
     * @param r The {@link DorveniaResult} object of the error
     */
    public DorveniaException(DorveniaResult r) {
        this(r, null);
    }

    /**
     * ctor.
     *
     * @param response The response code
     * @param message The response message
     */
    public DorveniaException(int response, String message) {
        this(new DorveniaResult(response, message));
    }

    /**
     * ctor.
     *
     * @param r The {@link DorveniaResult} object of the error
     * @param cause The original exception that caused the failure
     */
    public DorveniaException(DorveniaResult r, Exception cause) {
        // The exception message is the result's message and may be null.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /**
     * ctor.
     *
     * @param response The response code
     * @param message The response message
     * @param cause The original exception that caused the failure
     */
    public DorveniaException(int response, String message, Exception cause) {
        this(new DorveniaResult(response, message), cause);
    }

    /**
     * Returns the {@link DorveniaResult} object responsible for this exception.
     *
     * @return The {@link DorveniaResult} object
     */
    public DorveniaResult getResult() {
        return mResult;
    }

    @Override
    public String toString() {
        // Prints the result, code included, rather than only the message.
        return "DorveniaException [mResult=" + mResult + "]";
    }
}
