/*
 * Holds one adhan's catalogue data: an id, titles in English, French and Arabic, the muadhin, the
 * country, a path and a fajr flag. It is Serializable, so it can travel in intent extras. The
 * title shown to users is picked from the stored language preference, and two instances count as
 * equal when their ids match.
 */
package org.evbelix.adhans.adhans;

import java.io.Serializable;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.R;
import org.evbelix.adhans.util.Utils;

public class Adhan implements Serializable {
    private int mId;
    private String mEnTitle;
    private String mFrTitle;
    private String mArTitle;
    /**
     * Starts as the catalogue URL; setPath replaces it with the local file path once a download
     * has finished.
     */
    private String mPath;
    private boolean mIsFajr;
    private String mMuadhin;
    private String mCountry;

    public Adhan(int id, String arTitle, String frTitle, String enTitle, String muadhin, String country, String path, boolean isFajr) {
        mId = id;
        mEnTitle = enTitle;
        mFrTitle = frTitle;
        mArTitle = arTitle;
        mPath = path;
        mIsFajr = isFajr;
        mMuadhin = muadhin;
        mCountry = country;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getEnTitle() {
        return mEnTitle;
    }

    public String getFrTitle() {
        return mFrTitle;
    }

    public int getId() {
        return mId;
    }

    public String getLocalisedCountry() {
        return Utils.getLocalisedCountryName(mCountry);
    }

    /**
     * Picks a title from the first two letters of the language preference, using the default value
     * when none is stored. For example, "fr_FR" gives the French title, and any code other than
     * en, fr or ar gives the English one.
     */
    public String getLocalisedTitle() {
        String lang = AdhanDownloaderApplication.prefs.getString(AdhanDownloaderApplication.lastInstance.getString(R.string.prefLanguageKey), AdhanDownloaderApplication.lastInstance.getString(R.string.prefLanguageDefaultValue));

        switch (lang.substring(0, 2)) {
            case "en":
                return mEnTitle;
            case "fr":
                return mFrTitle;
            case "ar":
                return mArTitle;
            default:
                return mEnTitle;
        }
    }

    public String getPath() {
        return mPath;
    }

    public String getArTitle() {
        return mArTitle;
    }

    public String getMuadhin() {
        return mMuadhin;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public boolean isFajr() {
        return mIsFajr;
    }

    @Override
    public String toString() {
        return getLocalisedTitle();
    }

    /**
     * Compares ids alone, so a copy deserialized from an intent matches the instance already held
     * in a list or map.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Adhan))
            return false;

        return this.mId == ((Adhan) o).getId();
    }
}
