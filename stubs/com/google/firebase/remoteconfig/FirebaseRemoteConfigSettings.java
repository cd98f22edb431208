// Stand-in for Firebase Remote Config: settings (developer mode changes nothing here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private boolean developerModeEnabled;

    public boolean isDeveloperModeEnabled() { return developerModeEnabled; }

    public static class Builder {
        private final FirebaseRemoteConfigSettings s = new FirebaseRemoteConfigSettings();

        public Builder setDeveloperModeEnabled(boolean enabled) { s.developerModeEnabled = enabled; return this; }
        public FirebaseRemoteConfigSettings build() { return s; }
    }
}
