// Stand-in for the MoPub ads SDK: an interstitial with no ad behind it; load() makes it
// ready, show() marks it shown and tells the listener. Clicks/dismissals come only via the listener.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private InterstitialAdListener interstitialAdListener;
    private boolean ready;
    private boolean shown;

    /**
     * The activity and ad unit id are ignored, and no ad is requested.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) { }

    public void load() { ready = true; }
    public boolean isReady() { return ready; }
    public boolean isShown() { return shown; }

    public boolean show() {
        if (!ready) return false;
        shown = true;
        if (interstitialAdListener != null) interstitialAdListener.onInterstitialShown(this);
        return true;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) { interstitialAdListener = listener; }
    public InterstitialAdListener getInterstitialAdListener() { return interstitialAdListener; }
}
