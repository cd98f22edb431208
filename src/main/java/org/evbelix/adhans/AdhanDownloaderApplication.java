/*
 * Sets up process-wide state once, when Android creates the application before any activity. It
 * fills static fields (preferences, the opened local adhan database, analytics, this instance),
 * applies the saved language, starts a remote config fetch and registers notification channels.
 * The order matters: prefs is assigned before refreshLanguage runs, because that method reads the
 * static field, and activities that later call refreshLanguage or use localAdhansDb rely on
 * onCreate having finished.
 */
package org.evbelix.adhans;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Locale;

import org.evbelix.adhans.adhans.LocalAdhansDatabase;

public class AdhanDownloaderApplication extends Application {

    /**
     * Static so that refreshLanguage and the activities can reach it without a context; it stays
     * null until onCreate has run.
     */
    public static SharedPreferences prefs;
    public static FirebaseAnalytics sFirebaseAnalytics;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Opened in onCreate before any activity starts, so screens such as the picker query it
     * directly without opening it themselves.
     */
    public static LocalAdhansDatabase localAdhansDb;

    public static AdhanDownloaderApplication lastInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before refreshLanguage, which reads this static field rather than taking
        // preferences as a parameter.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lastInstance = this;
        localAdhansDb = new LocalAdhansDatabase(this);
        localAdhansDb.open();
        refreshLanguage(this);
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prepareFirebaseConfig();
        prepareNotificationChannels();
    }

    private void prepareFirebaseConfig(){
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setDeveloperModeEnabled(false);
        FirebaseRemoteConfigSettings configSettings = builder.build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Values from this XML resource apply until a fetched set is activated, so config reads
        // return something even if the fetch fails or has not finished.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_default_values);
        // The fetch is asynchronous; only a successful result is activated, so after a failure the
        // defaults or any earlier activated values remain in effect.
        mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {

                            mFirebaseRemoteConfig.activateFetched();
                        }
                    }
                });
    }

    private void prepareNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Notification channels only exist from Android O on
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The IDs "playing" and "downloading" are what notifications must be posted with. Low
        // importance means these notifications make no sound. Running this on every start is
        // harmless, because creating a channel whose ID already exists does not reset the user's
        // settings for it.
        NotificationChannel channel = new NotificationChannel(
                "playing", "Playing Adhan", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        channel = new NotificationChannel(
                "downloading", "Downloading Adhan", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Applies the language chosen in the preferences, using the deprecated updateConfiguration.
     */
    @SuppressWarnings("deprecation")
    public static void refreshLanguage(Context ctx) {
        // Keeps only the first two characters of the stored value, for example "fr_FR" becomes
        // "fr". With nothing stored, the device language such as "en" is used. A stored value
        // shorter than two characters makes substring throw StringIndexOutOfBoundsException.
        String prefLang = prefs.getString(ctx.getString(R.string.prefLanguageKey),
                Locale.getDefault().getLanguage()).substring(0, 2);
        Locale newLocale = new Locale(prefLang);
        // Changes the JVM-wide default locale, so later default formatting follows the chosen
        // language as well as resource lookups.
        Locale.setDefault(newLocale);
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        // From Android N the setter is used; older versions assign the public locale field
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(newLocale);
        } else {
            config.locale = newLocale;
        }
        // Applies the change to the Resources of the context passed in, so strings loaded from it
        // afterwards come from the chosen language; this is why activities call this method before
        // building their UI.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
