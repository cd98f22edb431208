/*
 * Creates and gates MoPub banner, interstitial and native ads, and pauses them after two quick
 * successive clicks. State lives in this singleton: a click counter, the last click and last
 * interstitial times, an SDK-ready flag and a pause flag whose start time is persisted in default
 * shared preferences under ads_pause_time. init recomputes the pause from that stored time and a
 * remote-config duration, then initializes the SDK once before running its callback. The banner
 * and interstitial getters return null and the native loader returns early while paused, and the
 * click listeners feed adClicked, which can start a new pause.
 */
package org.evbelix.adhans.ads

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.DefaultBannerAdListener
import com.mopub.mobileads.DefaultInterstitialAdListener
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import com.mopub.nativeads.GooglePlayServicesAdRenderer
import com.mopub.nativeads.MediaViewBinder
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.ViewBinder

import java.util.concurrent.TimeUnit

import org.evbelix.adhans.AdhanDownloaderApplication
import org.evbelix.adhans.R

object AdUtils {

    /**
     * Reset by init once a pause has expired, and when an interstitial is dismissed without a
     * click; reaching 2 starts a pause.
     */
    private var countsOfClicks = 0   // Number of clicks in a certain small time window
    private var timeOfLastClick = 0L // Time when the last click was detected
    /**
     * Zero until the first interstitial is shown, so the first ready interstitial always passes
     * the minimum-interval check.
     */
    private var timeOfLastInterstitial = 0L // Time when last interstitial was displayed
    private var isInitialized = false // Is the Ads SDK initialized
    /**
     * Only this object can change it: init sets it from the stored pause time, and adClicked sets
     * it on the second quick click.
     */
    @JvmStatic
    var adsPaused = false  // Are ads paused (temporarily)
        private set

    @JvmStatic
    fun setInitialized(isInitialized: Boolean){
        this.isInitialized = isInitialized
    }

    @JvmStatic
    fun getInterstitialAd(activity: Activity): MoPubInterstitial? {
        if (adsPaused)
            return null

        val interstitial = MoPubInterstitial(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID")
        interstitial.load()
        return interstitial
    }

    @JvmStatic
    fun showInterstitialIfReady(interstitial: MoPubInterstitial?) {
        // Example: with 60 here, an interstitial shown at time T blocks the next one until more
        // than 60000 ms after T.
        val minTime = FirebaseRemoteConfig.getInstance().getLong("min_duration_interstitials_seconds")

        // Show interstitial ads only once per configured minimum duration
        if (isInitialized && System.currentTimeMillis() - timeOfLastInterstitial > TimeUnit.SECONDS.toMillis(minTime) && interstitial != null && interstitial.isReady) {
            timeOfLastInterstitial = System.currentTimeMillis()
            interstitial.interstitialAdListener = object : DefaultInterstitialAdListener() {
                // Tracked per shown interstitial; a dismissal after a click keeps the counter so
                // that click can still count toward a pause.
                private var isClicked = false

                override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                    if (!isClicked) {
                        // If not clicked, reset the clicks counter to start again
                        countsOfClicks = 0
                    }
                }

                override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                    isClicked = true
                    adClicked()
                    FirebaseAnalytics.getInstance(AdhanDownloaderApplication.lastInstance).logEvent("interstitial_clicked", null)
                }
            }

            interstitial.show()
        }
    }

    @JvmStatic
    fun getBanner(context: Context): MoPubView? {
        if (adsPaused)
            return null

        // Any exception while building or loading the banner falls through to the null return, the
        // same result as when ads are paused.
        try {
            val bannerView = MoPubView(context)
            bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            bannerView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
            bannerView.bannerAdListener = object : DefaultBannerAdListener() {
                override fun onBannerClicked(view: MoPubView?) {
                    adClicked()
                    FirebaseAnalytics.getInstance(AdhanDownloaderApplication.lastInstance).logEvent("banner_clicked", null)
                }
            }

            bannerView.loadAd()
            return bannerView
        } catch (e: Exception) {

        }

        return null
    }

    @JvmStatic
    fun prepareRenderersAndLoad(adapter: MoPubRecyclerAdapter) {
        if (adsPaused)
            return

        // Both renderers are registered on the adapter before loadAds runs, so loaded ads have a
        // layout to render into.
        val viewBinderStatic = ViewBinder.Builder(R.layout.native_ad_layout)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                .callToActionId(R.id.native_ad_call_to_action)
                .build()
        adapter.registerAdRenderer(MoPubStaticNativeAdRenderer(viewBinderStatic))

        // The Google layout binds the icon into the main image view id and maps the star rating
        // and price extras to their own views.
        val viewBinderGoogle = MediaViewBinder.Builder(R.layout.google_native_ad_layout)
                .iconImageId(R.id.native_ad_main_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_call_to_action)
                .addExtra("key_star_rating", R.id.native_ad_rating)
                .addExtra("key_price", R.id.native_ad_price)
                .build()
        adapter.registerAdRenderer(GooglePlayServicesAdRenderer(viewBinderGoogle))

        adapter.loadAds("YOUR_NATIVE_AD_UNIT_ID")
    }

    @JvmStatic
    fun init(activity: Activity, callback: () -> Unit) {
        // This pause check runs on every init, whether or not the SDK was already initialized, and
        // before the callback, so the callback sees whether ads are paused now.
        val timeout = FirebaseRemoteConfig.getInstance().getLong("ads_spam_pause_duration_minutes")
        val startTimeStamp = PreferenceManager.getDefaultSharedPreferences(AdhanDownloaderApplication.lastInstance).getLong("ads_pause_time", 0)
        // Example: with a 30-minute timeout and a pause stored 31 minutes ago, 1860000 ms exceeds
        // 1800000 ms, so ads resume and the counter clears; with no stored time the default 0
        // leaves ads unpaused.
        if (System.currentTimeMillis() - startTimeStamp > TimeUnit.MINUTES.toMillis(timeout)) {
            adsPaused = false
            countsOfClicks = 0
        } else {
            adsPaused = true
        }

        // When already initialized the callback runs synchronously; otherwise it runs only from
        // the SDK's initialization-finished listener.
        if (isInitialized)
            callback.invoke()
        else {
            val sdkConfiguration = SdkConfiguration.Builder("YOUR_NATIVE_AD_UNIT_ID")
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .build()
            MoPub.initializeSdk(activity, sdkConfiguration, object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    isInitialized = true
                    callback.invoke()
                }
            })
        }
    }

    /**
     * Called from both the banner and interstitial click listeners.
     */
    private fun adClicked() {
        val maxTime = FirebaseRemoteConfig.getInstance().getLong("allowed_duration_between_clicks_seconds")

        FirebaseAnalytics.getInstance(AdhanDownloaderApplication.lastInstance).logEvent("ad_clicked", null)

        // We don't increment if the interval between 2 clicks is too long
        if (timeOfLastClick == 0L || System.currentTimeMillis() - timeOfLastClick < TimeUnit.SECONDS.toMillis(maxTime)) {
            countsOfClicks++
            if (countsOfClicks == 2) {
                FirebaseAnalytics.getInstance(AdhanDownloaderApplication.lastInstance).logEvent("successive_clicks_detected", null)
                adsPaused = true
                PreferenceManager.getDefaultSharedPreferences(AdhanDownloaderApplication.lastInstance).edit().putLong("ads_pause_time", System.currentTimeMillis()).apply()
            }
        }
        // Updated on every click, counted or not, so the window is always measured from the latest
        // click.
        timeOfLastClick = System.currentTimeMillis()
    }
}
