package org.evbelix.adhans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.*;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.*;

import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.media.AudioPlayerService;
import org.evbelix.adhans.util.AlbumArtCache;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPlayerService service;
    private PlayerActivity activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 100);
            if (source.equals(DataSource.toDataSource("bad")))
                info.scheduleErrorAtOffset(10, 1, 0);
            return info;
        });
        service = Robolectric.setupService(AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        ReflectionHelpers.setStaticField(AlbumArtCache.class, "sInstance", null);
    }

    private void start(int current, String... paths) {
        ArrayList<Adhan> list = new ArrayList<>();
        for (String path : paths)
            list.add(Fixtures.adhan(list.size(), "Adhan " + list.size(), "SA", path));
        activity = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("adhan-list", list).putExtra("current-adhan", current)).setup().get();
        click(0);
    }

    /** Clicks, hands the service what the screen sent it, runs half a second. */
    private void click(int id) {
        if (id != 0)
            v(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(i, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    /** Session state, title, play button, previous and next enabled. */
    private String shows() throws Exception {
        return new MediaControllerCompat(app, service.getMediaSessionCompatToken()).getPlaybackState().getState()
                + " " + ((TextView) v(R.id.adhanTitle)).getText() + " " + v(R.id.play_pause).getContentDescription()
                + " " + v(R.id.previous).isEnabled() + " " + v(R.id.next).isEnabled();
    }

    @Test
    public void playsPausesSkipsAndEnds() throws Exception {
        start(1, "a", "b", "c");
        assertEquals("Saudi Arabia", ((TextView) v(R.id.country)).getText().toString());
        assertEquals("3 Adhan 1 Pause true true", shows());
        click(R.id.play_pause);
        assertEquals("2 Adhan 1 Play true true", shows());
        click(R.id.play_pause);
        assertEquals("3 Adhan 1 Pause true true", shows());
        click(R.id.next);
        assertEquals("3 Adhan 2 Pause true false", shows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0 Adhan 2 Play true false", shows());
    }

    @Test
    public void showsErrorAndFetchedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        Map<String, byte[]> files = new HashMap<>();
        files.put("/m", png.toByteArray());
        HttpServer server = Fixtures.serve(files);
        String url = Fixtures.url(server, "/m");
        files.put("/c", ("{\"mosque_picture_url\": \"" + url + "\"}").getBytes());
        System.setProperty("remote_config_url", Fixtures.url(server, "/c"));
        Task<Void> fetch = FirebaseRemoteConfig.getInstance().fetch();
        System.clearProperty("remote_config_url");
        for (int i = 0; i < 100 && !fetch.isComplete(); i++)
            Thread.sleep(100);
        FirebaseRemoteConfig.getInstance().activateFetched();

        start(0, "bad");
        assertEquals("This adhan could not be played", ((TextView) v(R.id.error)).getText().toString());
        ImageView view = (ImageView) v(R.id.mosque_picture);
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        assertEquals(800, view.getDrawable().getIntrinsicWidth());
        assertNotNull(AlbumArtCache.getInstance(app).getBitmapFromCache("" + url.hashCode()));
    }
}
