// Stand-in for the MoPub ads SDK: an empty banner view that loads no ad;
// a click on the view is reported to its BannerAdListener.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize { MATCH_VIEW, HEIGHT_50, HEIGHT_90, HEIGHT_250, HEIGHT_280 }

    public interface BannerAdListener {
        void onBannerClicked(MoPubView banner);
    }

    private String adUnitId;
    private MoPubAdSize adSize = MoPubAdSize.MATCH_VIEW;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (bannerAdListener != null) bannerAdListener.onBannerClicked(this);
        });
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdSize(MoPubAdSize adSize) { this.adSize = adSize; }
    public void setBannerAdListener(BannerAdListener listener) { bannerAdListener = listener; }
    public BannerAdListener getBannerAdListener() { return bannerAdListener; }

    /** No ad server: nothing is loaded. */
    public void loadAd() { }

    public void destroy() {
        bannerAdListener = null;
        removeAllViews();
    }
}
