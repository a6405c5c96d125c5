/*
 * Holds one process-wide Config, created when the class loads, whose DevSDK part reports whether
 * the first-run welcome screen is shown; that flag is final and always true.
 */
package com.bhulok.config;

/**
 * The SDK's settings.
 */
public class ConfigHandler {
    private static final Config CONFIG = new Config();

    public static Config getConfig() {
        return CONFIG;
    }

    public static class Config {
        private final DevSDK mDevSDK = new DevSDK();

        public DevSDK getDevSDK() {
            return mDevSDK;
        }
    }

    public static class DevSDK {
        /** The first-run welcome screen is shown. */
        private final boolean mShowWelcomeScreen = true;

        public boolean isShowWelcomeScreen() {
            return mShowWelcomeScreen;
        }
    }
}
