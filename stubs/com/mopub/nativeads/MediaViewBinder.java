// Stand-in for the MoPub ads SDK: the layout and view ids a media native ad would be drawn into.
package com.mopub.nativeads;

import java.util.HashMap;
import java.util.Map;

public class MediaViewBinder {
    public int layoutId, iconImageId, titleId, textId, callToActionId;
    public final Map<String, Integer> extras = new HashMap<>();

    public static class Builder {
        private final MediaViewBinder b = new MediaViewBinder();

        public Builder(int layoutId) { b.layoutId = layoutId; }
        public Builder iconImageId(int id) { b.iconImageId = id; return this; }
        public Builder titleId(int id) { b.titleId = id; return this; }
        public Builder textId(int id) { b.textId = id; return this; }
        public Builder callToActionId(int id) { b.callToActionId = id; return this; }
        public Builder addExtra(String key, int id) { b.extras.put(key, id); return this; }
        public MediaViewBinder build() { return b; }
    }
}
