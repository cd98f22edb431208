// Stand-in for the MoPub ads SDK: an empty banner view that loads no ad;
// a click on the view is reported to its BannerAdListener. It is labelled "Ad banner", spans its
// container's width and takes the height of its ad size, so that a started app shows where it is
// and can click it.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        MATCH_VIEW(0), HEIGHT_50(50), HEIGHT_90(90), HEIGHT_250(250), HEIGHT_280(280);
        final int dp;
        MoPubAdSize(int dp) { this.dp = dp; }
    }

    public interface BannerAdListener {
        void onBannerClicked(MoPubView banner);
    }

    private String adUnitId;
    private MoPubAdSize adSize = MoPubAdSize.MATCH_VIEW;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
        setContentDescription("Ad banner");
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> {
            if (bannerAdListener != null) bannerAdListener.onBannerClicked(this);
        });
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    /** The banner takes the size's height, as an ad of that size would. */
    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
        setMinimumHeight(Math.round(adSize.dp * getResources().getDisplayMetrics().density));
    }
    public void setBannerAdListener(BannerAdListener listener) { bannerAdListener = listener; }
    public BannerAdListener getBannerAdListener() { return bannerAdListener; }

    /** No ad server: nothing is loaded. */
    public void loadAd() { }

    public void destroy() {
        bannerAdListener = null;
        removeAllViews();
    }
}
