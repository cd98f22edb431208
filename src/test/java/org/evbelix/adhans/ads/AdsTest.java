/*
 * Tests AdUtils and UpdateAdsIDsAsyncTask against the application's shared preferences. Two banner
 * clicks within a minute pause ads, and the pause survives simulated restarts for about an hour.
 * Interstitials show at most once in five minutes, and ad ids are fetched from a local HTTP server
 * at most every three days, with an incomplete document ignored. restart resets AdUtils' statics
 * but leaves the preferences as they are, so a stored pause time carries over.
 */
package org.evbelix.adhans.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.mopub.mobileads.MoPubInterstitial;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.Fixtures;
import org.evbelix.adhans.MainActivity;
import org.evbelix.adhans.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Static preferences shared with the application, read and written by the code under test.
     */
    private final SharedPreferences prefs = AdhanDownloaderApplication.prefs;

    /** AdUtils as in a new process. */
    @Before
    public void restart() throws Exception {
        UpdateAdsIDsAsyncTask.URL = "http://127.0.0.1:9/";
        // Fields whose type is AdUtils itself are kept; each other static gets false if boolean
        // and 0 otherwise.
        for (Field f : AdUtils.class.getDeclaredFields())
            if (f.getType() != AdUtils.class)
                field(f.getName()).set(null, f.getType() == boolean.class ? (Object) false : (Object) 0);
    }

    private static Field field(String name) throws Exception {
        // The fields are private, so access is opened before each get or set.
        Field f = AdUtils.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static MainActivity start() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the work posted during start-up before the test inspects the screen.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static ViewGroup banner(MainActivity a) {
        return a.findViewById(R.id.layout_banner);
    }

    private void pausedAt(long at) {
        // commit writes synchronously, so the next started activity reads the new time.
        prefs.edit().putLong("ads_pause_time", at).commit();
    }

    @Test
    public void twoQuickBannerClicksPauseAdsAcrossRestartsForTheConfiguredMinutes() throws Exception {
        ViewGroup box = banner(start());
        // The first click starts the count but does not pause.
        box.getChildAt(0).performClick();
        assertFalse(AdUtils.getAdsPaused());
        // Backdating the last click by 61 s puts the next click outside the one-minute window, so
        // it starts a new count instead of pausing.
        field("timeOfLastClick").set(null, System.currentTimeMillis() - 61_000);
        box.getChildAt(0).performClick(); // too late: not counted
        assertFalse(AdUtils.getAdsPaused());
        box.getChildAt(0).performClick();
        assertTrue(AdUtils.getAdsPaused());
        // The pause time is stored when the second click lands, within 10 s of now.
        long at = prefs.getLong("ads_pause_time", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - at) < 10_000);

        // A simulated restart: statics are cleared and the preferences kept, so the pause must
        // come back from ads_pause_time.
        restart();
        MainActivity a = start();
        assertTrue(AdUtils.getAdsPaused());
        // While paused, no banner view is added and no interstitial is made.
        assertEquals(0, banner(a).getChildCount());
        assertNull(AdUtils.getInterstitialAd(a));
        // A pause from 59 minutes ago still holds, and one from 61 minutes ago has run out, so the
        // configured length lies between those two.
        pausedAt(at - 59 * 60_000);
        assertEquals(0, banner(start()).getChildCount());
        pausedAt(at - 61 * 60_000);
        assertEquals(1, banner(start()).getChildCount());
        assertFalse(AdUtils.getAdsPaused());
    }

    @Test
    public void interstitialShownAtMostOncePerMinDuration() throws Exception {
        MainActivity a = start();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        Field f = MainActivity.class.getDeclaredField("mInterstitial");
        f.setAccessible(true);
        MoPubInterstitial first = (MoPubInterstitial) f.get(a);
        assertTrue(first.isShown());
        // Reports a click on that interstitial to its listener; this counts as a first click
        // toward a pause.
        first.getInterstitialAdListener().onInterstitialClicked(first);

        MoPubInterstitial next = AdUtils.getInterstitialAd(a);
        // 299 s since the last interstitial is under the five-minute minimum, so nothing shows;
        // 301 s is over it, so it shows.
        field("timeOfLastInterstitial").set(null, System.currentTimeMillis() - 299_000);
        AdUtils.showInterstitialIfReady(next);
        assertFalse(next.isShown());
        field("timeOfLastInterstitial").set(null, System.currentTimeMillis() - 301_000);
        AdUtils.showInterstitialIfReady(next);
        assertTrue(next.isShown());
        // an unclicked dismissal: the earlier click no longer counts
        next.getInterstitialAdListener().onInterstitialDismissed(next);
        // Had the interstitial click still counted, this banner click would be the second one and
        // would pause ads.
        banner(a).getChildAt(0).performClick();
        assertFalse(AdUtils.getAdsPaused());
    }

    private static UpdateAdsIDsAsyncTask update() throws InterruptedException {
        UpdateAdsIDsAsyncTask t = new UpdateAdsIDsAsyncTask();
        // updateIfNeeded either runs the task or leaves it PENDING when no update is due; the loop
        // waits up to ten seconds, idling the main looper so the task can finish.
        t.updateIfNeeded();
        for (int i = 0; i < 100 && t.getStatus() == AsyncTask.Status.RUNNING; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        return t;
    }

    private static byte[] ids(String v) {
        // Id JSON in which every id ends in v: ids("1") gives banner b1, interstitial i1, native
        // n1 and app a1. Single quotes are turned into double quotes.
        return "{'App-ID':{'id':'aV'},'Banner':{'id':'bV'},'Interstitial':{'id':'iV'},'NativeAdvanced':{'id':'nV'}}"
                .replace('\'', '"').replace("V", v).getBytes();
    }

    @Test
    public void adIdsUpdateAtMostEveryThreeDaysAndNotFromABrokenDocument() throws Exception {
        // A concurrent map, because server threads read it while the test replaces the document.
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        HttpServer server = Fixtures.serve(files);
        UpdateAdsIDsAsyncTask.URL = Fixtures.url(server, "/ids");
        try {
            // A document holding only an empty Banner object lets the task finish but stores no
            // id.
            files.put("/ids", "{\"Banner\":{}}".getBytes());
            assertEquals(AsyncTask.Status.FINISHED, update().getStatus());
            assertNull(prefs.getString("banner_id", null));
            files.put("/ids", ids("1"));
            update();
            // The ids land both in the IDs statics and in the preferences under banner_id,
            // interstitial_id, native_id_ and app_id.
            assertEquals("b1i1n1a1", IDs.BANNER_AD_UNIT_ID + IDs.INTERSTITIAL_AD_UNIT_ID + IDs.NATIVE_AD_UNIT_ID + IDs.APP_ID);
            assertEquals("b1i1n1a1", prefs.getString("banner_id", "") + prefs.getString("interstitial_id", "")
                    + prefs.getString("native_id_", "") + prefs.getString("app_id", ""));
            files.put("/ids", ids("2"));
            // Just after an update the next one is not due, so the task is never run and stays
            // PENDING.
            assertEquals(AsyncTask.Status.PENDING, update().getStatus());
            // 259,201,000 ms is three days (259,200,000) plus one second, so an update is due
            // again and b2 is stored.
            prefs.edit().putLong("ads_ids_last_update", System.currentTimeMillis() - 259_201_000L).commit();
            update();
            assertEquals("b2", prefs.getString("banner_id", ""));
        } finally {
            // Stopped in finally so a failed assert does not leave the server thread running.
            server.stop(0);
        }
    }
}
