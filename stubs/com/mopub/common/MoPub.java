// Stand-in for the MoPub ads SDK: reaches no ad server; initialization just reports
// that it finished, on the main thread.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    /**
     * The context and configuration are ignored.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }
}
