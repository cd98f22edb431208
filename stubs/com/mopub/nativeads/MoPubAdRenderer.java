// Stand-in for the MoPub ads SDK: a native-ad renderer registered with MoPubRecyclerAdapter.
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
