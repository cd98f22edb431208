package org.evbelix.adhans.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Utils {

    /**
     * The country name of an ISO 3166 code in the current language, which refreshLanguage sets as
     * the default locale.
     */
    public static String getLocalisedCountryName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry(Locale.getDefault());
    }

    /**
     * The download folder used until the user picks another one in the settings.
     */
    public static String getDefaultStorage() {
        return new File(Environment.getExternalStorageDirectory(), "Adhans").getPath();
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(String packageName, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    public static boolean checkExternalStorageState() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
