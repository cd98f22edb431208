/*
 * Plays one media path at a time through a MediaPlayer that is created on first use and reused
 * afterwards. preparePlayer loads the path asynchronously, and onPrepared starts it unless stop
 * was called in between, which mIsCanceled records. Load failures, whether thrown at once or
 * reported later by the player, end in the same error dialog on mContext. The control methods
 * swallow every exception, including the one thrown when they are called before preparePlayer has
 * created the player.
 */
package org.evbelix.adhans.media;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.evbelix.adhans.R;

public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener{
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private boolean mIsCanceled;

    public MediaPlayerWrapper(Context context){
        mContext = context;
    }

    public void preparePlayer(String path) {
        // Cleared here so a stop during an earlier load does not cancel this one.
        mIsCanceled = false;
        if(mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            // reset returns the reused player to idle so a new data source can be set.
            mMediaPlayer.reset();
        }
        try {
            // The path is parsed as a Uri and opened through mContext.
            mMediaPlayer.setDataSource(mContext, Uri.parse(path));
            // don't forget to call MediaPlayer.prepareAsync() method when you use constructor for
            // creating MediaPlayer
            mMediaPlayer.prepareAsync();
            // The listeners are attached after prepareAsync, and a setDataSource failure skips
            // them: the catch below shows the same alert.
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.error_playing_media);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    // Returning true marks the error as handled, so the player does not call
                    // onCompletion afterwards.
                    return true;
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            new AlertDialog.Builder(mContext).setMessage(R.string.error_playing_media)
                    .setTitle(android.R.string.dialog_alert_title).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Starts playback once prepared, unless it was stopped meanwhile
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("adhan_downloader", "onPrepared called");
        if(!mIsCanceled){
            start();
        }
    }

    public boolean isPlaying(){
        try {
            return mMediaPlayer.isPlaying();
        } catch (Exception e){
            // Also covers a call before preparePlayer, when mMediaPlayer is null; that reports not
            // playing.
            return false;
        }
    }

    public void pause(){
        try {
            mMediaPlayer.pause();
        } catch (Exception e){
        }
    }

    public void start(){
        try {
            mMediaPlayer.start();
        } catch (Exception e){
        }
    }

    public void stop(){
        try {
            mMediaPlayer.stop();
        } catch (Exception e){
        } finally {
            // Set in finally so a later onPrepared will not start playback even if stop threw.
            mIsCanceled = true;
        }
    }

    public void release(){
        try {
            mMediaPlayer.release();
        } catch (Exception e){
        }
    }
}
