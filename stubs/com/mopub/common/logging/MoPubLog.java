// Stand-in for the MoPub ads SDK: log levels (the stand-in logs nothing).
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel { NONE, INFO, DEBUG }
}
