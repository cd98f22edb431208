package org.evbelix.adhans;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.media.AudioPlayerService;
import org.evbelix.adhans.util.AlbumArtCache;

/**
 * Plays the list of adhans given in the extras "adhan-list", starting at "current-adhan", through
 * AudioPlayerService, and follows its media session.
 */
public class PlayerActivity extends AppCompatActivity {

    private ArrayList<Adhan> mAdhanList;
    private int mCurrentAdhan;
    private MediaControllerCompat mMediaController;
    private boolean mPlaying;

    private ImageView mPicture;
    private TextView mTitle;
    private TextView mCountry;
    private TextView mError;
    private ImageButton mPlayPause;
    private Button mPrevious;
    private Button mNext;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioPlayerService service = ((AudioPlayerService.ServiceBinder) binder).getService();
            service.setAdhanList(mAdhanList);
            service.setCurrentItem(mCurrentAdhan);
            try {
                mMediaController = new MediaControllerCompat(PlayerActivity.this, service.getMediaSessionCompatToken());
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            mMediaController.registerCallback(mControllerCallback);
            sendAction("play");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMediaController = null;
        }
    };

    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING
                    || state.getState() == PlaybackStateCompat.STATE_BUFFERING;
            mPlayPause.setImageResource(mPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            mPlayPause.setContentDescription(getString(mPlaying ? R.string.pause : R.string.play));
            mPrevious.setEnabled((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);
            mNext.setEnabled((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
            mError.setText(state.getState() == PlaybackStateCompat.STATE_ERROR ? state.getErrorMessage() : null);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
            mCountry.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION));
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mAdhanList = (ArrayList<Adhan>) getIntent().getSerializableExtra("adhan-list");
        mCurrentAdhan = getIntent().getIntExtra("current-adhan", 0);

        mPicture = findViewById(R.id.mosque_picture);
        mTitle = findViewById(R.id.adhanTitle);
        mCountry = findViewById(R.id.country);
        mError = findViewById(R.id.error);
        mPlayPause = findViewById(R.id.play_pause);
        mPrevious = findViewById(R.id.previous);
        mNext = findViewById(R.id.next);

        mTitle.setText(mAdhanList.get(mCurrentAdhan).getLocalisedTitle());
        mCountry.setText(mAdhanList.get(mCurrentAdhan).getLocalisedCountry());
        mPlayPause.setOnClickListener(v -> sendAction(mPlaying ? "pause" : "play"));
        mPrevious.setOnClickListener(v -> sendAction("rewind"));
        mNext.setOnClickListener(v -> sendAction("fastForward"));

        showMosquePicture();

        bindService(new Intent(this, AudioPlayerService.class), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Shows a random picture from the cache, and fetches the one named by remote config into it.
     */
    private void showMosquePicture() {
        AlbumArtCache cache = AlbumArtCache.getInstance(this);
        Bitmap cached = cache.getRandomBitmapFromCache();
        // setImageBitmap(null) still leaves a drawable, which would hide the fetched picture.
        if (cached != null)
            mPicture.setImageBitmap(cached);

        String url = FirebaseRemoteConfig.getInstance().getString("mosque_picture_url");
        if (!url.isEmpty()) {
            cache.getFromCacheOrFetch(url, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap) {
                    if (mPicture.getDrawable() == null)
                        mPicture.setImageBitmap(bitmap);
                }
            });
        }
    }

    private void sendAction(String action) {
        startService(new Intent(this, AudioPlayerService.class).setAction(action));
    }

    @Override
    protected void onDestroy() {
        if (mMediaController != null)
            mMediaController.unregisterCallback(mControllerCallback);
        // The service stops playback once no screen is bound to it; stopping it too lets the next
        // screen bind a fresh one, as onBind, which enables the actions, runs only once per service.
        unbindService(mConnection);
        stopService(new Intent(this, AudioPlayerService.class));
        super.onDestroy();
    }
}
