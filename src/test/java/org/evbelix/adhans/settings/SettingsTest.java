/*
 * Robolectric tests of what the settings screen changes elsewhere. Picking French re-renders
 * MainActivity's list with French titles and country names. A folder made in the file picker
 * becomes the stored download directory and then receives a DownloadService download. Permission
 * answers either show a toast or recreate the activity. Activities are chained by hand: the next
 * started intent is read from the shadow application, the target activity is built from it, and
 * its result is handed back with receiveResult. idle() advances the main looper one simulated
 * second after each step so posted work runs.
 */
package org.evbelix.adhans.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.Map;

import org.evbelix.adhans.*;
import org.evbelix.adhans.adhans.DownloadService;
import org.evbelix.adhans.ads.UpdateAdsIDsAsyncTask;
import org.evbelix.adhans.fragments.MyFilePickerFragment;
import org.evbelix.adhans.util.Utils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reports external storage as mounted for the default-storage and folder-picker code
        // paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sends the ad-ID update request to a local port so no outside request is made.
        UpdateAdsIDsAsyncTask.URL = "http://127.0.0.1:9/";
    }

    @Test
    public void frenchShowsFrenchTitles() throws Exception {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "online_adhan_list_v2.json"))) {
            // Single quotes are turned into double quotes after the string is built, which keeps
            // the JSON readable in Java source.
            w.write(("{'file_version':2,'adhans':[{'id':1,'ar_title':'a','fr_title':'Adhan fr','en_title':'Adhan en',"
                    + "'muadhin':'m','url':'u','country':'SA','is_fajr':false}]}").replace('\'', '"'));
        }
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Row 0 of the preference list opens a choice dialog. The test then picks item 1 of that
        // dialog and expects French text afterwards.
        click(settings.findViewById(android.R.id.list), 0);
        click(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        settings.finish();
        // Hands the settings activity's result code back to MainActivity, which must then redraw
        // its list.
        shadowOf(main.get()).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        idle();
        String shown = texts(main.get().getWindow().getDecorView());
        // texts() adds a space after each TextView, so the title and the country of one row appear
        // as "Adhan fr Arabie saoudite". The whole text is the failure message.
        assertTrue(shown, shown.contains("Adhan fr Arabie saoudite") && !shown.contains("Adhan en"));
    }

    @Test
    public void newFolderIsMadeStoredAndDownloadedTo() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File made = new File(Utils.getDefaultStorage(), "New");
        made.getParentFile().mkdirs();
        // The service is created before any download is requested, so onStartCommand below can be
        // called on it directly.
        var service = Robolectric.buildService(DownloadService.class).create().get();
        Activity settings = Robolectric.setupActivity(SettingsActivity.class);
        click(settings.findViewById(android.R.id.list), 1);
        Intent pick = shadowOf(app).getNextStartedActivity();
        var picker = Robolectric.buildActivity(MyFilePicker.class, pick).setup().get();
        ((MyFilePickerFragment) picker.getSupportFragmentManager().getFragments().get(0)).onNewFolder("New");
        assertTrue(made.isDirectory());
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The preference stores the canonical path of the new folder.
        assertEquals(made.getCanonicalPath(), AdhanDownloaderApplication.prefs.getString(app.getString(R.string.prefDirectoryKey), ""));

        // Nine zero bytes are enough for a completed download.
        var server = Fixtures.serve(Map.of("/a", new byte[9]));
        service.onStartCommand(new Intent(DownloadService.DOWNLOAD_ADHAN_ACTION)
                .putExtra(DownloadService.ADHAN_EXTRA, Fixtures.adhan(7, "A", "SA", Fixtures.url(server, "/a"))), 0, 1);
        // The download runs on another thread, so each round sleeps in real time and then idles
        // the looper so main-thread callbacks can record adhan 7. It gives up after 100 rounds,
        // and the file assertion below reports the result.
        for (int i = 0; i < 100 && !AdhanDownloaderApplication.localAdhansDb.containsAdhan(7); i++) {
            Thread.sleep(100);
            idle();
        }
        server.stop(0);
        // The file is named from the id and title, here 7 and "A".
        assertTrue(new File(made, "7_A.mp3").exists());
    }

    @Test
    public void permissionAnswerReachesTheUser() {
        // -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED. A denial in the
        // picker shows a toast, while a grant in MainActivity replaces the controller's activity
        // with a new instance.
        answer(Robolectric.setupActivity(MyFilePicker.class), -1);
        assertEquals(app.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        var first = main.get();
        answer(first, 0);
        assertNotSame(first, main.get());
    }

    private static void answer(Activity activity, int result) {
        // Uses the permission request the shadow recorded last, so the activity must have asked
        // for one during setup.
        var request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(ListView list, int position) {
        // A null view and id 0 are enough to reach the list's item-click listener for that
        // position.
        list.performItemClick(null, position, 0);
        idle();
    }

    private static String texts(View v) {
        // Walks the tree depth-first in child order. Any TextView, buttons included, adds its text
        // plus a space, and only ViewGroups are descended into.
        String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
