// Stand-in for the MoPub ads SDK: an InterstitialAdListener that does nothing, for overriding.
package com.mopub.mobileads;

public class DefaultInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {
    @Override public void onInterstitialShown(MoPubInterstitial interstitial) { }
    @Override public void onInterstitialClicked(MoPubInterstitial interstitial) { }
    @Override public void onInterstitialDismissed(MoPubInterstitial interstitial) { }
}
