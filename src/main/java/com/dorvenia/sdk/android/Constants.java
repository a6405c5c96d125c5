package com.dorvenia.sdk.android;

/**
 * Helper class for the Dorvenia API library. This class contains constants that the Dorvenia SDK
 * uses internally to work.
 */
class Constants {

	public static final String SDK_VERSION = "0.0.1";
	public static final int    SDK_API_LEVEL = 1;

	public static final String LOG_TAG = "Dorvenia-SDK";

	/**
	 * Build switch that is declared here but not read in these files.
	 */
	public static final boolean DEV_MODE = false;
	public static final String DEV_APP_DOWNLOAD_URL = "https://docs.google.com/uc?authuser=0&id=DRIVE_FILE_ID_PLACEHOLDER&export=download";
    public static final String PROD_APP_DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt";
    /**
     * Same package id as in PROD_APP_DOWNLOAD_URL, so change both together.
     */
    public static final String DORVENIA_APP_PACKAGE_NAME = "com.dorvenia.app.mgmt";

}
