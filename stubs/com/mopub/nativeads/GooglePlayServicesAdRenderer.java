// Stand-in for the MoPub ads SDK: renderer for Google media native ads (never used: no ads arrive).
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {
    public final MediaViewBinder viewBinder;

    public GooglePlayServicesAdRenderer(MediaViewBinder viewBinder) { this.viewBinder = viewBinder; }
}
