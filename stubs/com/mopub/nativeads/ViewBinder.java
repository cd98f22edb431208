// Stand-in for the MoPub ads SDK: the layout and view ids a static native ad would be drawn into.
package com.mopub.nativeads;

public class ViewBinder {
    public int layoutId, mainImageId, iconImageId, titleId, textId, privacyInformationIconImageId, callToActionId;

    public static class Builder {
        private final ViewBinder b = new ViewBinder();

        public Builder(int layoutId) { b.layoutId = layoutId; }
        public Builder mainImageId(int id) { b.mainImageId = id; return this; }
        public Builder iconImageId(int id) { b.iconImageId = id; return this; }
        public Builder titleId(int id) { b.titleId = id; return this; }
        public Builder textId(int id) { b.textId = id; return this; }
        public Builder privacyInformationIconImageId(int id) { b.privacyInformationIconImageId = id; return this; }
        public Builder callToActionId(int id) { b.callToActionId = id; return this; }
        public ViewBinder build() { return b; }
    }
}
