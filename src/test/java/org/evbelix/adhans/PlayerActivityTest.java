/*
 * Drives PlayerActivity against an AudioPlayerService built by Robolectric, using a fake media
 * player in which every source lasts three seconds and the source named "bad" fails. setUp
 * installs the fake player and registers the service's binder before each test. start builds the
 * activity with a list of adhans, and click settles the main looper and hands each service start
 * the activity asked for to that same service instance. shows joins the session's playback state,
 * the shown title, the play/pause description and whether next is enabled into one string that the
 * tests compare.
 */
package org.evbelix.adhans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.media.AudioPlayerService;
import org.evbelix.adhans.util.AlbumArtCache;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * One instance answers both binding and start commands, so the activity and the asserts see
     * the same media session.
     */
    private AudioPlayerService service;
    private PlayerActivity activity;

    @Before
    public void setUp() {
        // Every source reports 3000 ms of duration and 100 ms of preparation; the "bad" source
        // also gets an error scheduled at 10 ms, with what 1 and extra 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 100);
            if (source.equals(DataSource.toDataSource("bad")))
                info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        service = Robolectric.setupService(AudioPlayerService.class);
        // Binding to the service's component returns this instance's binder, so the activity's
        // bind reaches the object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
    }

    /**
     * Adhan i gets id i, the title "A"+i and the i-th path, and current picks the one to open:
     * start(1, "a", "b", "c") opens on A1.
     */
    private void start(int current, String... paths) {
        ArrayList<Adhan> list = new ArrayList<>();
        for (String path : paths)
            list.add(Fixtures.adhan(list.size(), "A" + list.size(), "SA", path));
        activity = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("adhan-list", list).putExtra("current-adhan", current)).setup().get();
        // click(0) clicks nothing; it only settles, delivering the start commands the new activity
        // issued.
        click(0);
    }

    private void click(int id) {
        if (id != 0)
            v(id).performClick();
        looper.idle();
        // Robolectric records startService intents instead of running them, so each one is
        // replayed onto the service until none remain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(i, 0, 1);
        // Half a second of looper time is longer than the 100 ms preparation, so playback has
        // begun before anything is read.
        looper.idleFor(Duration.ofMillis(500));
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    /**
     * The state number is the session's: 3 is playing, 2 is paused and 0 is none.
     */
    private String shows() throws Exception {
        return new MediaControllerCompat(app, service.getMediaSessionCompatToken()).getPlaybackState().getState()
                + " " + ((TextView) v(R.id.adhanTitle)).getText() + " " + v(R.id.play_pause).getContentDescription()
                + " " + v(R.id.next).isEnabled();
    }

    @Test
    public void playsPausesSkipsAndEnds() throws Exception {
        start(1, "a", "b", "c");
        // A1 plays, the button offers Pause, and next is enabled because A2 follows.
        assertEquals("3 A1 Pause true", shows());
        click(R.id.play_pause);
        assertEquals("2 A1 Play true", shows());
        click(R.id.play_pause);
        assertEquals("3 A1 Pause true", shows());
        click(R.id.next);
        // On A2, the last in the list, next is disabled.
        assertEquals("3 A2 Pause false", shows());
        // Three seconds of looper time run A2's 3000 ms source to its end, so the state falls to 0
        // and the button offers Play again.
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals("0 A2 Play false", shows());
    }

    @Test
    public void showsErrorAndFetchesPicture() throws Exception {
        // The bad source's error at 10 ms comes within the settle time of start, so the error text
        // is already shown.
        start(0, "bad");
        assertEquals("This adhan could not be played", ((TextView) v(R.id.error)).getText().toString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1600x1200 PNG; the picture is asserted to come back 800 wide, which shows the cache
        // scaled it.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        HttpServer server = Fixtures.serve(Collections.singletonMap("/m", png.toByteArray()));
        String url = Fixtures.url(server, "/m");
        AlbumArtCache cache = AlbumArtCache.getInstance(app);
        cache.getFromCacheOrFetch(url, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap) {
            }
        });
        Bitmap cached = null;
        // The cache keys a picture by the url's hash code as a string; up to 100 polls of 100 ms
        // wait for the background fetch to store it.
        for (int i = 0; i < 100 && (cached = cache.getBitmapFromCache("" + url.hashCode())) == null; i++)
            Thread.sleep(100);
        assertEquals(800, cached.getWidth());

        // where the cache's folder would go there is a file: the picture comes uncached
        Field instance = AlbumArtCache.class.getDeclaredField("sInstance");
        // Clearing the private singleton makes the next getInstance build a new cache under the
        // storage state set below.
        instance.setAccessible(true);
        instance.set(null, null);
        // External storage is reported removed and removable before the new cache is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        new File(app.getCacheDir(), "mosques").createNewFile();
        Bitmap[] fetched = new Bitmap[1];
        AlbumArtCache.getInstance(app).getFromCacheOrFetch(url, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap) {
                fetched[0] = bitmap;
            }
        });
        // Each poll also idles the main looper, so a result posted there can reach the listener.
        for (int i = 0; i < 100 && fetched[0] == null; i++, looper.idle())
            Thread.sleep(100);
        // Clearing the singleton again keeps this cache, built over the blocked folder, out of
        // later tests.
        instance.set(null, null);
        server.stop(0);
        assertEquals(800, fetched[0].getWidth());
    }
}
