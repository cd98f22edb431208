/*
 * Each ad identifier is read once, when the class is first loaded: the value saved under its
 * preference key, or the app's string resource if nothing is saved yet. The application's prefs
 * and lastInstance must already be set before any field is first touched.
 */
package org.evbelix.adhans.ads;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.R;

public class IDs {

    /**
     * UpdateAdsIDsAsyncTask writes these same keys and overwrites these fields, so both must keep
     * the same names, including the trailing underscore in "native_id_".
     */
    public static String BANNER_AD_UNIT_ID = AdhanDownloaderApplication.prefs.getString("banner_id",
            AdhanDownloaderApplication.lastInstance.getString(R.string.banner_id));

    public static String INTERSTITIAL_AD_UNIT_ID = AdhanDownloaderApplication.prefs.getString("interstitial_id",
            AdhanDownloaderApplication.lastInstance.getString(R.string.interstitial_id));

    /**
     * The App ID provided by admob.
     */
    public static String APP_ID = AdhanDownloaderApplication.prefs.getString("app_id",
            AdhanDownloaderApplication.lastInstance.getString(R.string.admob_app_id));

    /**
     * The native ad unit ID.
     */
    public static String NATIVE_AD_UNIT_ID = AdhanDownloaderApplication.prefs.getString("native_id_",
            AdhanDownloaderApplication.lastInstance.getString(R.string.native_id));

}
