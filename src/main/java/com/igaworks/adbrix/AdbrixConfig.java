/*
 * Collects init options through a Builder and copies them onto a plain config object in build().
 * The two boolean options have three states, and an explicit off is Integer.MAX_VALUE - 1. This
 * keeps a caller's false distinct from a never-set default.
 */
package com.igaworks.adbrix;

/**
 * Options given to init. An option left unset is Integer.MAX_VALUE - 2; on is Integer.MAX_VALUE.
 */
public final class AdbrixConfig {
    public int logEnableOption;
    public int logLevel;
    public int googleAdvertisingIdOption;

    public static final class Builder {
        /**
         * Starts at the unset marker; setLogEnable(false) gives MAX_VALUE - 1, not this value.
         */
        private int logEnableOption = Integer.MAX_VALUE - 2;
        private int logLevel = Integer.MAX_VALUE - 2;
        private int googleAdvertisingIdOption = Integer.MAX_VALUE - 2;

        public Builder setLogEnable(boolean enable) {
            this.logEnableOption = enable ? Integer.MAX_VALUE : Integer.MAX_VALUE - 1;
            return this;
        }

        /**
         * @param logLevel one of android.util.Log's levels
         */
        public Builder setLogLevel(int logLevel) {
            // Stored as given, with no range check; if never set, it keeps the MAX_VALUE - 2
            // marker, which is not a Log level.
            this.logLevel = logLevel;
            return this;
        }

        public Builder setGoogleAdvertisingIdCollection(boolean collect) {
            this.googleAdvertisingIdOption = collect ? Integer.MAX_VALUE : Integer.MAX_VALUE - 1;
            return this;
        }

        /**
         * Each call makes a new AdbrixConfig, so later changes to the Builder do not reach configs
         * already built.
         */
        public AdbrixConfig build() {
            AdbrixConfig config = new AdbrixConfig();
            config.logEnableOption = logEnableOption;
            config.logLevel = logLevel;
            config.googleAdvertisingIdOption = googleAdvertisingIdOption;
            return config;
        }
    }
}
