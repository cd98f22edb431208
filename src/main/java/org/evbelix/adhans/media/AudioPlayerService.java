/*
 * Plays a list of Adhan recordings one item at a time in a bound service and publishes its state
 * through a MediaSessionCompat. Commands come from the session callback, from start intents sent
 * through a controller on the same session, or from MediaPlayer events, and each ends in
 * handlePlayRequest or updatePlaybackState. handlePlayRequest resets the shared MediaPlayer and
 * prepares it asynchronously. onPrepared then starts playback, refreshes the metadata and shows
 * the foreground notification. setAdhanList must run before any play, skip or bound state update,
 * because those read mAdhanList.
 */
package org.evbelix.adhans.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.ArrayList;

import org.evbelix.adhans.PlayerActivity;
import org.evbelix.adhans.R;
import org.evbelix.adhans.adhans.Adhan;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
    /**
     * The session holds the playback state, metadata and transport callback that clients and the
     * notification read.
     */
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Controller on this service's own session, so start intents reach the same callback as other
     * session commands; it stays null if creation throws RemoteException.
     */
    private MediaControllerCompat mMediaControllerCompat;
    /**
     * Last state given to the session; handlePlayRequest and onPrepared compare it with
     * STATE_PAUSED to choose between resuming, reloading and starting automatically.
     */
    private int mState;
    private ArrayList<Adhan> mAdhanList;
    /**
     * Index into mAdhanList of the item that is loaded or being loaded.
     */
    private int mCurrentItem;
    private MediaPlayer mMediaPlayer;
    /**
     * True from onPrepared until the next reload in handlePlayRequest; resuming and the duration
     * in the metadata both require it.
     */
    private boolean mIsMediaPlayerPrepared;

    /**
     * Updates player state
     *
     * @param state states as defined in { @link PlaybackStateCompat }
     * @param errorMessage in case the state is { @code PlaybackStateCompat.STATE_ERROR }
     */
    private void updatePlaybackState(int state, String errorMessage) {
        mState = state;

        // Position in milliseconds; it is 0 before any player exists, as in onCreate.
        int playbackPosition = mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setState(mState, playbackPosition, 1.0f);

        if (errorMessage != null) {
            builder.setErrorMessage(errorMessage);
        }

        // Actions are set only while a client is bound; in onCreate mBound is still false, so
        // getAvailableActions, which reads mAdhanList, is not reached there.
        if(mBound) {
            builder.setActions(getAvailableActions());
        }

        mMediaSessionCompat.setPlaybackState(builder.build());
    }

    /**
     * Tries to perform a media play request, if it is a request for a new song,
     * we update the media player
     *
     * @param newItem as recieved in the callback
     */
    private void handlePlayRequest(int newItem) {
        // True when a different item was requested; it forces a fresh prepare instead of resuming.
        boolean isNewItem = false;
        // For example, a request for item 2 while item 1 is loaded sets mCurrentItem to 2 and
        // forces a reload.
        if (newItem != mCurrentItem) {
            mCurrentItem = newItem;
            isNewItem = true;
        }

        // Resume only applies to the same prepared item in the paused state. Any other case,
        // including STATE_NONE after completion, reloads the file from the start.
        if ((mState == PlaybackStateCompat.STATE_PAUSED) && (!isNewItem) && (mMediaPlayer != null) && mIsMediaPlayerPrepared) {
            mMediaPlayer.start();
                /*
                 * Update the MediaSession and notification. For a normal audio player:
                 * these values would change when playback was paused as well.
                 */
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, null);
        } else {
            // Replaced by STATE_BUFFERING after prepareAsync, or by STATE_ERROR if setup throws.
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, null);

            String mediaFile = mAdhanList.get(mCurrentItem).getPath();
            // Cleared before the reset so a later play request cannot resume a player that is
            // still loading.
            mIsMediaPlayerPrepared = false;

            try {
                // Reuses the one player: reset returns it to idle so setDataSource can be called
                // again.
                createMediaPlayerIfNeeded();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(mediaFile);
                mMediaPlayer.prepareAsync(); // prepare async to not block main thread
                // onPrepared starts playback because this state is not STATE_PAUSED; an onPause
                // before preparation ends sets STATE_PAUSED and stops that start.
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);

                // Published now without a duration because the player is not prepared yet;
                // onPrepared publishes it again with the duration.
                updateMetaData();

            } catch (Exception e) {
                e.printStackTrace();
                // The exception message becomes the session's error message.
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Displays adhan's information
     */
    private void updateMetaData() {
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mAdhanList.get(mCurrentItem).getLocalisedTitle());
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mAdhanList.get(mCurrentItem).getCountry());
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, mAdhanList.get(mCurrentItem).getLocalisedCountry());
        // getDuration returns -1 when no duration is available, and the key is then left out.
        if ((mMediaPlayer != null) && mIsMediaPlayerPrepared && (mMediaPlayer.getDuration() != -1)) {
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mMediaPlayer.getDuration());
        }
        mMediaSessionCompat.setMetadata(metaDataBuilder.build());
    }

    /**
     * Lets bound clients build their own MediaControllerCompat on this session.
     */
    public MediaSessionCompat.Token getMediaSessionCompatToken() {
        return mMediaSessionCompat.getSessionToken();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mIsMediaPlayerPrepared = true;

        // Fires for every prepare, so any new item starts automatically once it is loaded, unless
        // a pause came while it was loading.
        if (mState != PlaybackStateCompat.STATE_PAUSED) {
            mMediaPlayer.start();
            /*
             * Update the MediaSession and notification. For a normal audio player:
             * these values would change when playback was paused as well.
             */
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, null);
        }

        // Published again now that the player is prepared, so the duration key is included.
        updateMetaData();

        // Notification id 1 is reused, so each prepare replaces the same notification;
        // buildNotification reads the metadata set just above.
        startForeground(1, buildNotification());
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Publishes the same state again so the session picks up the new position.
        updatePlaybackState(mState, null);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // For example, with three items, finishing item 0 loads item 1, while finishing item 2
        // leaves the service in STATE_NONE on that item.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);
        // Move to next item on completion
        if (mCurrentItem < mAdhanList.size() - 1) {
            handlePlayRequest(mCurrentItem + 1);
        }
    }

    /**
     * Reports the error through the playback state
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        updatePlaybackState(PlaybackStateCompat.STATE_ERROR, this.getString(R.string.error_playing_media));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Never called
    }

    private Binder mBinder;
    /**
     * Set in onBind and cleared in onUnbind; it decides whether playback states carry actions.
     */
    private boolean mBound = false;

    /**
     * AudioPlayerService's binder
     */
    public class ServiceBinder extends Binder {
        /**
         * Returns the service itself so a bound client can call setAdhanList, setCurrentItem and
         * getMediaSessionCompatToken directly.
         */
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    /**
     * Build a simple notification
     */
    private Notification buildNotification() {
        // "playing" is the channel id; the title and text come from the session's current
        // metadata, so updateMetaData must run before this, as onPrepared does.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playing");

        // Add the metadata for the currently playing track
        builder.setSmallIcon(R.drawable.ic_play_arrow_white_48dp)
                .setContentTitle(mMediaSessionCompat.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                .setContentText(mMediaSessionCompat.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION));

        /*
         * The media style is skipped on Huawei devices
         */
         if (!Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
             // A MediaStyle tied to the session token lets the system show this session's
             // transport controls.
             androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
             style.setMediaSession(getMediaSessionCompatToken());
             builder.setStyle(style);
         }

        Intent intent = new Intent(this, PlayerActivity.class);
        // Tapping the notification opens PlayerActivity with the whole list and the current index.
        intent.putExtra("adhan-list", mAdhanList);
        intent.putExtra("current-adhan", mCurrentItem);
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player is idle or in error; that is
                // ignored here.
                mMediaPlayer.stop();
            } catch (Exception e) {

            }
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mIsMediaPlayerPrepared = false;
        // Created once, so every onBind returns the same binder.
        mBinder = new AudioPlayerService.ServiceBinder();

        mMediaSessionCompat = new MediaSessionCompat(this, "adhan");
        mMediaSessionCompat.setCallback(mMediaSessionCompatCallback);
        mMediaSessionCompat.setActive(true);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The first state is published before any player exists, so its position is 0 and it has
        // no actions.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);

        try {
            mMediaControllerCompat = new MediaControllerCompat(this, mMediaSessionCompat.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an instance of MediaPlayer or reset it if it is not null
     */
    private void createMediaPlayerIfNeeded() {
        // Listeners are attached only when the player is created, because reset keeps the same
        // object.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
        } else {
            mMediaPlayer.reset();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaSessionCompat.release();
    }

    /**
     * Player control
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (intent.getAction() != null)) {
            switch (intent.getAction()) {
                case "play":
                    // Each string command goes through the controller, so it runs the session
                    // callback like media buttons do.
                    mMediaControllerCompat.getTransportControls().play();
                    break;
                case "pause":
                    mMediaControllerCompat.getTransportControls().pause();
                    break;

                case "fastForward":
                    // fastForward and rewind move between list items rather than seeking within
                    // one.
                    mMediaControllerCompat.getTransportControls().skipToNext();
                    break;
                case "rewind":
                    mMediaControllerCompat.getTransportControls().skipToPrevious();
                    break;

                case Intent.ACTION_MEDIA_BUTTON: {
                    // Decodes the key event and sends it to the session callback.
                    MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
                    break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void setAdhanList(ArrayList<Adhan> adhanList) {
        mAdhanList = adhanList;
    }

    public void setCurrentItem(int currentItem) {
        mCurrentItem = currentItem;
    }

    /**
     * Media ssesion callbacks based on current item in adhan list
     */
    private MediaSessionCompat.Callback mMediaSessionCompatCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // Plays the current item, resuming only if it is paused and prepared.
            handlePlayRequest(mCurrentItem);
        }

        @Override
        public void onPause() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
            // Published even when nothing is playing, so a prepare still in progress will not
            // start by itself in onPrepared.
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, null);
        }

        @Override
        public void onSeekTo(long position) {
            if (mMediaPlayer != null) {
                // Position in milliseconds; onSeekComplete publishes the state again afterwards.
                mMediaPlayer.seekTo((int) position);
            }
        }

        @Override
        public void onSkipToNext() {
            // Keeps mCurrentItem inside the list; at the last item the request is ignored.
            if (mCurrentItem < mAdhanList.size() - 1) {
                handlePlayRequest(mCurrentItem + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentItem > 0) {
                handlePlayRequest(mCurrentItem - 1);
            }
        }
    };

    public long getAvailableActions() {
        // For example, with three items, index 0 gives PLAY|PAUSE|SKIP_TO_NEXT, index 2 gives
        // PLAY|PAUSE|SKIP_TO_PREVIOUS, and a one-item list gives only PLAY|PAUSE.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;

        if (mCurrentItem < mAdhanList.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        if (mCurrentItem > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        return actions;
    }

    /**
     * Maps buffering info events to playback states
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, null);
                return true;
            default:
                return false;
        }
    }

}
