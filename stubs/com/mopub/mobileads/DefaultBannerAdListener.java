// Stand-in for the MoPub ads SDK: a BannerAdListener that does nothing, for overriding.
package com.mopub.mobileads;

public class DefaultBannerAdListener implements MoPubView.BannerAdListener {
    @Override public void onBannerClicked(MoPubView banner) { }
}
