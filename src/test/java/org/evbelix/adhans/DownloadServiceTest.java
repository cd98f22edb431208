package org.evbelix.adhans;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.adhans.DownloadService;
import org.evbelix.adhans.ads.UpdateAdsIDsAsyncTask;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private HttpServer server;
    private DownloadService service;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = Fixtures.serve(Collections.singletonMap("/7.mp3", new byte[20000]));
        // Headers and a first part, then nothing more: the download stays running.
        server.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, 1 << 20);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
        });
        dir = tmp.newFolder("Adhans");
        // The service reads the folder in onCreate.
        AdhanDownloaderApplication.prefs.edit().putString(app.getString(R.string.prefDirectoryKey), dir.getPath()).commit();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(int id, String title, String path) {
        Adhan adhan = Fixtures.adhan(id, title, "SA", Fixtures.url(server, path));
        service.onStartCommand(new Intent(DownloadService.DOWNLOAD_ADHAN_ACTION)
                .putExtra(DownloadService.ADHAN_EXTRA, adhan), 0, id);
    }

    private StatusBarNotification await(String title, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                Bundle e = n.getNotification().extras;
                if (title.equals(String.valueOf(e.get(EXTRA_TITLE))) && text.equals(String.valueOf(e.get(EXTRA_TEXT))))
                    return n;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no notification " + title + " / " + text);
    }

    @Test
    public void downloadAddsAdhanToDownloadedTab() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateAdsIDsAsyncTask.URL = "http://127.0.0.1:9/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = activity.findViewById(R.id.no_local_adhans_text_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Downloaded from the online tab, then seen on the downloaded tab.
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        download(7, "Makkah Adhan", "/7.mp3");
        StatusBarNotification done = await("Makkah Adhan", app.getString(R.string.download_complete));
        File file = new File(dir, "7_Makkah-Adhan.mp3");
        assertEquals(20000, file.length());
        assertEquals(file.getPath(), AdhanDownloaderApplication.localAdhansDb.getAdhanList().get(0).getPath());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, ((RecyclerView) ((View) empty.getParent()).findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        Intent open = shadowOf(done.getNotification().contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), ((ArrayList<Adhan>) open.getSerializableExtra("adhan-list")).get(0).getPath());
    }

    @Test
    public void downloadToRemovableCardGoesThroughAppStorage() throws Exception {
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        download(7, "Makkah Adhan", "/7.mp3");
        await("Makkah Adhan", app.getString(R.string.download_complete));
        File file = new File(dir, "7_Makkah-Adhan.mp3");
        assertEquals(20000, file.length());
        assertEquals(0, app.getExternalFilesDir("tmp").list().length);
        assertEquals(file.getPath(), AdhanDownloaderApplication.localAdhansDb.getAdhanList().get(0).getPath());
    }

    @Test
    public void failuresNotifyTheirCause() throws Exception {
        // Robolectric's network is a mobile one.
        AdhanDownloaderApplication.prefs.edit().putBoolean(app.getString(R.string.prefDownloadAdhanWifiOnlyKey), true).commit();
        download(7, "Makkah Adhan", "/7.mp3");
        AdhanDownloaderApplication.prefs.edit().putBoolean(app.getString(R.string.prefDownloadAdhanWifiOnlyKey), false).commit();
        download(8, "Missing", "/8.mp3");
        await("Makkah Adhan", app.getString(R.string.network_not_allowed));
        await("Missing", app.getString(R.string.exception_text));
        assertEquals(0, dir.list().length);
        assertTrue(AdhanDownloaderApplication.localAdhansDb.getAdhanList().isEmpty());
    }

    private boolean confirm(StatusBarNotification n, int button) {
        Intent tap = shadowOf(n.getNotification().contentIntent).getSavedIntent();
        CancelDownloadActivity activity = Robolectric.buildActivity(CancelDownloadActivity.class, tap).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }

    @Test
    public void cancelStopsTheTappedDownloadOnly() throws Exception {
        String downloading = app.getString(R.string.downloading);
        download(7, "First", "/slow");
        StatusBarNotification first = await(downloading, "First");
        download(8, "Second", "/slow");
        StatusBarNotification second = await(downloading, "Second");

        assertTrue(confirm(second, DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(confirm(first, DialogInterface.BUTTON_POSITIVE));
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 9);
        assertNull(shadowOf(nm).getNotification(first.getId()));
        assertNotNull(shadowOf(nm).getNotification(second.getId()));
    }
}
