/*
 * Tests the downloaded-adhans tab of MainActivity. setUp mounts storage, grants the write
 * permission, creates an empty mp3 and puts two adhans in the shared local database: one for that
 * file and one for a path that does not exist. It then starts the activity and finds its list. The
 * helpers idle the main looper before reading the first row, expand its buttons when needed and
 * return the activity a button started. The tests cover dropping missing files, new downloads,
 * missing storage, the title font, delete, share, the alarm tone, handing the file to a
 * prayer-times app by version, and version comparison.
 */
package org.evbelix.adhans.fragments;

import static android.provider.Settings.System.ALARM_ALERT;
import static org.evbelix.adhans.AdhanDownloaderApplication.localAdhansDb;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.*;
import java.time.Duration;

import org.evbelix.adhans.*;
import org.evbelix.adhans.adhans.DownloadService;
import org.evbelix.adhans.ads.UpdateAdsIDsAsyncTask;
import org.evbelix.adhans.util.Typefaces;
import org.evbelix.adhans.util.Version;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LocalAdhansTest {
    /**
     * The package and action of the prayer-times app that the salaat button hands the adhan to.
     */
    private static final String SALAAT = "org.evbelix.salaat", SET = SALAAT + ".SET_ADHAN";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private File file;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        UpdateAdsIDsAsyncTask.URL = "http://127.0.0.1:9/";
        // An empty file under external storage: adhan 1 points at it, and adhan 2 at the same path
        // plus ".gone", which does not exist.
        file = new File(Environment.getExternalStorageDirectory(), "1_One.mp3");
        new FileOutputStream(file).close();
        localAdhansDb.insertAdhan(Fixtures.adhan(1, "One", "SA", file.getPath()));
        localAdhansDb.insertAdhan(Fixtures.adhan(2, "Two", "EG", file.getPath() + ".gone"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row() {
        idle();
        // Idling first lets the RecyclerView bind its rows; if row 0 is not laid out, the holder
        // is null and this throws.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private int buttons() {
        return row().findViewById(R.id.buttons_layout).getVisibility();
    }

    private Intent tap(int button) {
        // The row is clicked only while its buttons are hidden; the extra row() idles so the
        // button's work has run before the started activity, or null, is read.
        if (buttons() != View.VISIBLE)
            row().performClick();
        row().findViewById(button).performClick();
        row();
        return shadowOf(app).getNextStartedActivity();
    }

    private String snackbar() {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private void canWrite(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package, which decides whether the alarm
        // button may change settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listDropsGoneFilesAndExpands() {
        // The adhan whose file is missing is left out of the list and removed from the database,
        // leaving one row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("One", ((TextView) row().findViewById(R.id.adhanTitle)).getText().toString());
        assertFalse(localAdhansDb.containsAdhan(2));
        // Each row starts with its buttons collapsed.
        assertEquals(View.GONE, buttons());
        row().performClick();
        assertEquals(View.VISIBLE, buttons());
    }

    @Test
    public void newViewTakesEachDownloadOnceAndReopenedDbAnswers() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment local = fm.getFragments().get(0);
        // Detaching and reattaching rebuilds the fragment's view; the broadcast must then add
        // adhan 3 once, giving 2 rows rather than one per view built.
        fm.beginTransaction().detach(local).commitNow();
        fm.beginTransaction().attach(local).commitNow();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("org.evbelix.adhans.NEW_ADHAN_DOWNLOADED")
                .putExtra(DownloadService.ADHAN_EXTRA, Fixtures.adhan(3, "Three", "MA", file.getPath())));
        idle();
        assertEquals(2, ((RecyclerView) local.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The shared database must still answer after being closed and opened again.
        localAdhansDb.close();
        localAdhansDb.open();
        assertTrue(localAdhansDb.containsAdhan(1));
    }

    @Test
    public void searchWithoutStorageDoesNothing() {
        // With storage unmounted, start-up shows the not-mounted dialog, and a search on the local
        // fragment must not throw.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("not mounted or read only", dialog());
        ((LocalAdhansFragment) main.getSupportFragmentManager().getFragments().get(0)).onQueryTextChange("x");
    }

    @Test
    public void titleInAssetFont() {
        TextView title = row().findViewById(R.id.adhanTitle);
        String font = "fonts/DejaVuSans.ttf";
        // The title's typeface comes from the asset fonts/DejaVuSans.ttf, and Typefaces.get
        // returns one shared object per path.
        assertEquals(font, shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
        assertSame(Typefaces.get(app, font), Typefaces.get(app, font));
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        tap(R.id.delete_button);
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // a cleared search, as on a tab change, lists all again
        ((LocalAdhansFragment) activity.getSupportFragmentManager().getFragments().get(0)).onQueryTextChange("");
        // Up to a second of real time in 50 ms steps, idling the looper each time, lets the delete
        // and the new listing finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(localAdhansDb.containsAdhan(1));
    }

    @Test
    public void shareGrantsReadOnProviderUri() {
        // The share button starts a chooser whose EXTRA_INTENT is the send intent.
        Intent send = tap(R.id.share_button).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.evbelix.adhans.provider", uri.getAuthority());
        // The provider uri's path ends with the file's full path, and the send intent grants read
        // access to it.
        assertTrue(uri.getPath().endsWith(file.getPath()));
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void alarmNeedsWriteSettingsGrant() {
        // With the op errored, no activity starts and a snackbar explains; its action opens the
        // system write-settings screen for this package.
        canWrite(AppOpsManager.MODE_ERRORED);
        assertNull(tap(R.id.use_as_alarm_button));
        assertEquals(app.getString(R.string.cant_write_settings), snackbar());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:org.evbelix.adhans", settings.getDataString());

        canWrite(AppOpsManager.MODE_ALLOWED);
        // Robolectric's fake MediaStore forbids _data (Android 10+): the plain resolver answers.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(R.id.use_as_alarm_button);
        // The first insert into the media store carries the file path as DATA with IS_ALARM true;
        // ALARM_ALERT then names a row uri under the table the insert went to.
        ShadowContentResolver.InsertStatement insert = shadowOf(cr).getInsertStatements().get(0);
        assertEquals(file.getPath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertTrue(Settings.System.getString(cr, ALARM_ALERT).startsWith(insert.getUri() + "/"));
        assertEquals(app.getString(R.string.adhan_selected, "One"), snackbar());

        String alarm = Settings.System.getString(cr, ALARM_ALERT);
        // A provider whose insert returns null makes no row, so ALARM_ALERT keeps its earlier
        // value and alarm_not_set is shown.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() { // takes no row
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(R.id.use_as_alarm_button);
        assertEquals(alarm, Settings.System.getString(cr, ALARM_ALERT));
        assertEquals(app.getString(R.string.alarm_not_set), snackbar());
    }

    /** The prayer-times app at a version, its activity taking the filter if any. */
    private Intent salaat(String version, IntentFilter filter) {
        // Installs the app at the given version with a Main activity, adds the filter when one is
        // given, then taps the salaat button and returns what it started.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = SALAAT; info.versionName = version;
        pm.installPackage(info);
        ComponentName main = new ComponentName(SALAAT, SALAAT + ".Main");
        pm.addActivityIfNotPresent(main);
        if (filter != null)
            pm.addIntentFilterForActivity(main, filter);
        return tap(R.id.salaat_fist_button);
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void salaatAppByVersion() {
        // With the app not installed, nothing starts and the not-installed dialog shows.
        assertNull(tap(R.id.salaat_fist_button));
        assertEquals(app.getString(R.string.salaat_first_not_installed), dialog());
        // Version 4.9 with no activity taking SET_ADHAN counts as not updated.
        assertNull(salaat("4.9", null));
        assertEquals(app.getString(R.string.salaat_first_not_updated), dialog());
        IntentFilter filter = new IntentFilter(SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a filter for the action alone, the intent has no data and carries the file path in
        // the url extra.
        Intent old = salaat("4.9", filter);
        assertNull(old.getData());
        assertEquals(file.getPath(), old.getStringExtra("url"));
        filter.addDataScheme("content");
        // Once the filter takes content uris, version 5.1.0 gets a fileprovider content uri with
        // read access granted.
        Intent current = salaat("5.1.0", filter);
        assertEquals("org.evbelix.adhans.fileprovider", current.getData().getAuthority());
        assertNotEquals(0, current.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void versionComparesNumerically() {
        // 10.0.0 ranks above 9.9.9, so the parts compare as numbers; compared as strings, "10"
        // would sort before "9".
        assertTrue(new Version("10.0.0").compareTo(new Version("9.9.9")) > 0);
        assertEquals(0, new Version("5.0.0").compareTo(new Version("5.0.0")));
    }
}
