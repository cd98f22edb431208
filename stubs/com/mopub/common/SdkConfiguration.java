// Stand-in for the MoPub ads SDK: the settings passed to MoPub.initializeSdk.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {
    public String adUnitId;
    public MoPubLog.LogLevel logLevel = MoPubLog.LogLevel.NONE;

    public static class Builder {
        private final SdkConfiguration c = new SdkConfiguration();

        public Builder(String adUnitId) { c.adUnitId = adUnitId; }
        public Builder withLogLevel(MoPubLog.LogLevel level) { c.logLevel = level; return this; }
        public SdkConfiguration build() { return c; }
    }
}
