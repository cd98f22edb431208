package org.evbelix.adhans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.evbelix.adhans.media.MediaPlayerWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanPickerTest {

    private final File[] files = new File[2];
    private DataSource source;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 2; i++) {
            files[i] = new File(RuntimeEnvironment.getApplication().getFilesDir(), i + ".mp3");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                out.write(("bytes" + i).getBytes());
            }
            AdhanDownloaderApplication.localAdhansDb.insertAdhan(Fixtures.adhan(i, "T" + i, "SA", files[i].getPath()));
        }
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            source = s;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    private AdhanPicker start() {
        return Robolectric.buildActivity(AdhanPicker.class, new Intent("org.evbelix.adhans.PICK_ADHAN")).setup().get();
    }

    @Test
    public void choiceReturnsReadableContentUriAndExtras() throws Exception {
        AdhanPicker picker = start();
        ListView list = picker.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Uri uri = result.getData();
        assertEquals("content://org.evbelix.adhans.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        byte[] bytes = new byte[20];
        int n = picker.getContentResolver().openInputStream(uri).read(bytes);
        assertEquals("bytes1", new String(bytes, 0, n));
        assertEquals(files[1].getPath(), result.getStringExtra("url"));
        assertEquals("T1", result.getStringExtra("en_title"));
        assertEquals("Adhan fr T1", result.getStringExtra("fr_title"));
        assertEquals("أذان 1", result.getStringExtra("ar_title"));
        assertNotEquals(0, result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void missingFilesLeaveDatabaseAndShowEmptyText() {
        files[0].delete();
        files[1].delete();
        AdhanPicker picker = start();
        assertEquals(View.GONE, picker.findViewById(R.id.listView).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.no_local_adhans_text_view).getVisibility());
        assertTrue(AdhanDownloaderApplication.localAdhansDb.getAdhanList().isEmpty());
    }

    @Test
    public void playButtonTogglesPreviewAndSwitchesRows() throws Exception {
        AdhanPicker picker = start();
        Field field = AdhanPicker.class.getDeclaredField("mMediaPlayerWrapper");
        field.setAccessible(true);
        MediaPlayerWrapper player = (MediaPlayerWrapper) field.get(picker);
        ListView list = picker.findViewById(R.id.listView);
        boolean[] expected = {true, false, true};
        for (boolean playing : expected) {
            list.getChildAt(0).findViewById(R.id.play).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(playing, player.isPlaying());
        }
        assertEquals(DataSource.toDataSource(files[0].getPath()), source);
        list.getChildAt(1).findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(files[1].getPath()), source);
    }
}
