/*
 * Robolectric tests of the online adhan list shown on the second page of MainActivity's pager.
 * Each test first writes a catalogue JSON into the app's files dir, then start() launches the
 * activity, and shown() reads the RecyclerView's laid-out rows into one compact string that the
 * test compares. settle() steps the main looper and polls a condition, so clicks, searches,
 * remote-config fetches and refreshes finish before anything is asserted. The refresh test serves
 * the list and the remote config from a local HTTP server fed by the files map.
 */
package org.evbelix.adhans.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.Fixtures;
import org.evbelix.adhans.MainActivity;
import org.evbelix.adhans.R;
import org.evbelix.adhans.adhans.AdhanListParserV2;
import org.evbelix.adhans.ads.UpdateAdsIDsAsyncTask;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineCatalogueTest {
    /**
     * Expected rows in shown()'s format. The country part is the displayed name, not the code
     * written into the catalogue, so SA shows as "Saudi Arabia" and EG as "Egypt".
     */
    private static final String MAKKAH = "Makkah Adhan/Saudi Arabia", CAIRO = "Cairo Adhan/Egypt";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Response bodies keyed by request path, handed to Fixtures.serve; config() stores its JSON
     * under "/c".
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Only the refresh test starts a server; tearDown uses a non-null value to know it must reset
     * the config.
     */
    private HttpServer server;
    private OnLineAdhansFragment online;
    private RecyclerView list;

    /** A catalogue of "title/country code" entries, ids from 1. */
    private static String catalogue(int version, String... entries) {
        // Example: catalogue(5, "Makkah Adhan/SA") gives
        // {"file_version":5,"adhans":[{"id":1,...,"en_title":"Makkah
        // Adhan",...,"country":"SA","is_fajr":false}]}. Each entry needs a "/" or split(...)[1]
        // throws, and titles are inserted without JSON escaping.
        StringBuilder s = new StringBuilder("{\"file_version\":" + version + ",\"adhans\":[");
        for (int i = 0; i < entries.length; i++)
            s.append(i == 0 ? "" : ",").append(String.format("{\"id\":%d,\"ar_title\":\"a\",\"fr_title\":\"f\","
                    + "\"en_title\":\"%s\",\"muadhin\":\"m\",\"url\":\"u\",\"country\":\"%s\",\"is_fajr\":false}",
                    i + 1, entries[i].split("/")[0], entries[i].split("/")[1]));
        return s + "]}";
    }

    /**
     * Mode 0 is MODE_PRIVATE, which creates the file or replaces an existing one, so each call
     * leaves exactly one catalogue behind.
     */
    private void write(int version, String... entries) throws Exception {
        try (FileOutputStream out = app.openFileOutput("online_adhan_list_v2.json", 0)) {
            out.write(catalogue(version, entries).getBytes("UTF-8"));
        }
    }

    private void start() throws Exception {
        // Sends the ad-ID update request to a local port so starting the activity makes no outside
        // network request.
        UpdateAdsIDsAsyncTask.URL = "http://127.0.0.1:9/";
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        settle(() -> true);
        // If no OnLineAdhansFragment is found, online stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof OnLineAdhansFragment)
                online = (OnLineAdhansFragment) f;
        list = online.getView().findViewById(R.id.recyclerView);
        assertTrue(list.getAdapter() instanceof MoPubRecyclerAdapter);
    }

    /**
     * Each round advances the main looper 500 ms of simulated time and checks done. On success it
     * idles another 500 ms so follow-up posts run. Otherwise it sleeps 100 ms of real time so
     * background threads (HTTP, fetch) can progress. After 100 rounds, about ten real seconds, the
     * test fails.
     */
    private static void settle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** Rows as "title/country;", "+" after an expanded one. */
    private String shown() {
        StringBuilder s = new StringBuilder();
        // Only laid-out children are read, so rows scrolled off screen are missing. The expanded
        // mark comes from buttons_layout being visible, e.g. "Makkah Adhan/Saudi Arabia+;".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append(((TextView) row.findViewById(R.id.adhanTitle)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.country)).getText())
                    .append(row.findViewById(R.id.buttons_layout).getVisibility() == View.VISIBLE ? "+;" : ";");
        }
        return s.toString();
    }

    private void click(int row) throws Exception {
        // row is a child index among laid-out views, not an adapter position.
        list.getChildAt(row).performClick();
        settle(() -> true);
    }

    private void search(String query, String rows) throws Exception {
        // Calls the fragment's query callback directly, then waits until the rows match exactly; a
        // filter that never yields rows makes settle fail with "timed out".
        online.onQueryTextChange(query);
        settle(() -> shown().equals(rows));
    }

    private void config(String json) throws Exception {
        files.put("/c", json.getBytes("UTF-8"));
        // Needs server to be started. The stub's fetch reads this property to find the URL.
        System.setProperty("remote_config_url", Fixtures.url(server, "/c"));
        Task<Void> fetch = FirebaseRemoteConfig.getInstance().fetch();
        settle(fetch::isComplete);
        // activateFetched returns true only when the fetch stored values, so a failed fetch fails
        // here.
        assertTrue(FirebaseRemoteConfig.getInstance().activateFetched());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // Replaces the active values on the shared singleton with an empty map so later
            // getString calls fall back to defaults. This must happen before stop(), while the
            // server can still answer.
            config("{}");
            server.stop(0);
        }
        System.clearProperty("remote_config_url");
    }

    @Test
    public void browseLeavesOutDownloadedAndExpandsOneRow() throws Exception {
        // Ids are 1 to 3 in order. Id 2 (Cairo) is saved as downloaded before start, so only
        // Makkah and Fajr are listed, and MA is shown as Morocco.
        write(5, "Makkah Adhan/SA", "Cairo Adhan/EG", "Fajr Adhan/MA");
        AdhanDownloaderApplication.localAdhansDb.insertAdhan(Fixtures.adhan(2, "Cairo Adhan", "EG", "/x.mp3"));
        start();
        assertEquals(MAKKAH + ";Fajr Adhan/Morocco;", shown());
        click(0);
        assertEquals(MAKKAH + "+;Fajr Adhan/Morocco;", shown());
        // Clicking the second row expands it and collapses the first, so at most one row is
        // expanded; clicking it again collapses it.
        click(1);
        assertEquals(MAKKAH + ";Fajr Adhan/Morocco+;", shown());
        click(1);
        assertEquals(MAKKAH + ";Fajr Adhan/Morocco;", shown());
    }

    @Test
    public void bundledListReplacesOnlyAnOlderCopy() throws Exception {
        write(0, "Makkah Adhan/SA");
        start();
        // A catalogue at file_version 0 leaves no rows after start, yet the same entry rewritten
        // at version 1 is parsed back as one adhan.
        assertEquals("", shown());
        write(1, "Makkah Adhan/SA");
        assertEquals(1, new AdhanListParserV2(app).parse().size());
    }

    @Test
    public void searchByTitleOrCountryThenEmptyShowsAll() throws Exception {
        write(5, "Makkah Adhan/SA", "Cairo Adhan/EG");
        start();
        // "Cai" matches a title and "Saudi" matches the displayed country name rather than the
        // code. The empty query brings back the whole list in catalogue order.
        search("Cai", CAIRO + ";");
        search("Saudi", MAKKAH + ";");
        search("", MAKKAH + ";" + CAIRO + ";");
    }

    @Test
    public void refreshSwapsInOnlyAWholeList() throws Exception {
        try (FileOutputStream out = app.openFileOutput("online_adhan_list_v2.json", 0)) {
            out.write('{'); // unreadable: the list starts empty
        }
        start();
        // The server starts after start(), so the activity's first load reads only the local file.
        server = Fixtures.serve(files);
        SwipeRefreshLayout swipe = online.getView().findViewById(R.id.swipe_refresh_layout);
        files.put("/list", catalogue(2, "Makkah Adhan/SA").getBytes("UTF-8"));
        // First pass: adhans_url points to "/list", and the refresh loads one Makkah row. Second
        // pass: "/missing" has no body in files yet, and the row stays.
        for (String path : new String[]{"/list", "/missing"}) {
            config("{\"adhans_url\":\"" + Fixtures.url(server, path) + "\"}");
            // onRefresh is called directly rather than through a pull gesture, so the spinner is
            // set by hand; its clearing is what settle waits for.
            swipe.setRefreshing(true);
            online.onRefresh();
            settle(() -> !swipe.isRefreshing());
            assertEquals(MAKKAH + ";", shown());
        }
        // The list fetched from "/list" was also written to the local catalogue file.
        assertEquals(1, new AdhanListParserV2(app).parse().size());
        // The config still points to "/missing", which now answers with truncated JSON. The
        // unchanged row afterwards shows that a broken body does not replace the list.
        files.put("/missing", "{".getBytes("UTF-8"));
        swipe.setRefreshing(true);
        online.onRefresh();
        settle(() -> !swipe.isRefreshing());
        search("", MAKKAH + ";");
    }
}
