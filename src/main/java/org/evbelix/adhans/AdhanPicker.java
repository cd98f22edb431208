/*
 * Lets the user pick a downloaded adhan and returns it to the calling activity. On creation it
 * loads entries from the local database, drops those whose file no longer exists (deleting them
 * from the database too), and lists the rest. Tapping a row sets a result with a content URI, path
 * and titles, logs an analytics event and finishes. Each row's play button previews the audio
 * through MediaPlayerWrapper. lastPlayedAdhan and mLastAdhanPlayButton are shared between
 * playAdhan and the adapter so that icons stay consistent while rows are recycled. The banner and
 * the player are released in onDestroy.
 */
package org.evbelix.adhans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.ads.AdUtils;
import org.evbelix.adhans.media.MediaPlayerWrapper;

public class AdhanPicker extends AppCompatActivity {

    private ListView mListView;
    private AdhanAdapter mAdapter;
    private MediaPlayerWrapper mMediaPlayerWrapper;
    /**
     * -1 means nothing has been played yet, so the first tap on any play button takes the
     * new-adhan branch of playAdhan.
     */
    private int lastPlayedAdhan = -1;
    /**
     * Button of the row last played; when a different row's button is tapped, this one is switched
     * back to the play icon before it is replaced.
     */
    private AppCompatImageView mLastAdhanPlayButton;
    private MoPubView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adhan_picker_layout);
        mListView = findViewById(R.id.listView);
        ArrayList<Adhan> adhans = AdhanDownloaderApplication.localAdhansDb.getAdhanList();

        // Filtering happens before the adapter is built and before the empty check, so rows with
        // missing files never appear and an all-missing list shows the empty message.
        filterAdhanList(adhans);

        mAdapter = new AdhanAdapter(this, R.layout.adhan_picker_item, R.id.adhan_title, adhans);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            final Adhan item = (Adhan) parent.getItemAtPosition(position);
            Intent i = new Intent();
            // The authority string must match a FileProvider the app declares; getUriForFile
            // throws IllegalArgumentException if the file lies outside that provider's configured
            // paths.
            Uri path = FileProvider.getUriForFile(AdhanPicker.this, "org.evbelix.adhans.fileprovider",
                    new File(item.getPath()));
            i.setData(path);
            // Lets the receiving app read the URI, and with the persistable flag keep that access
            // beyond this result by taking a persistable permission.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The raw path and the three language titles go along with the URI, so the caller can
            // store and display the choice in any language.
            i.putExtra("url", item.getPath());
            i.putExtra("en_title", item.getEnTitle());
            i.putExtra("fr_title", item.getFrTitle());
            i.putExtra("ar_title", item.getArTitle());
            setResult(RESULT_OK, i);
            Bundle bundle = new Bundle();
            // The id is concatenated with "" to turn it into a String for the analytics bundle.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.getId()+"");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getEnTitle());
            AdhanDownloaderApplication.sFirebaseAnalytics.logEvent("use_adhan", bundle);
            finish();
        });
        // Checked after filtering, so a database that lists only deleted files also leads to the
        // empty-state text instead of an empty list.
        if(adhans.isEmpty()){
            mListView.setVisibility(View.GONE);
            findViewById(R.id.no_local_adhans_text_view).setVisibility(View.VISIBLE);
        }

        mMediaPlayerWrapper = new MediaPlayerWrapper(this);

        // getBanner may return null, in which case no banner is added and onDestroy has nothing to
        // destroy.
        adView = AdUtils.getBanner(this);
        if(adView !=null) {
            RelativeLayout layout = findViewById(R.id.layout_banner);
            layout.addView(adView);
        }

    }

    /**
     * Uses the iterator's remove because removing from the list inside a for-each loop would throw
     * ConcurrentModificationException.
     */
    private void filterAdhanList(ArrayList<Adhan> adhans){
        Iterator<Adhan> adhanIterator = adhans.iterator();
        while(adhanIterator.hasNext()){
            final Adhan item = adhanIterator.next();
            File f = new File(item.getPath());
            if(!f.isFile()) {
                // The file is missing, so remove the item from the db too
                adhanIterator.remove();
                // Deleting the database row too keeps the missing file from being checked again on
                // the next visit.
                AdhanDownloaderApplication.localAdhansDb.removeAdhan(item.getId());
            }
        }

    }

    /**
     * Returns whether, after this call, the adhan at position should be playing; the caller uses
     * this to choose the icon. Trace: the first tap on row 2 (lastPlayedAdhan -1) stops the
     * player, prepares row 2 and returns true; a second tap while it plays pauses it and returns
     * false; a third tap resumes it and returns true.
     */
    private boolean playAdhan(int position){
        boolean playing = false;
        if(position == lastPlayedAdhan) {
            if (mMediaPlayerWrapper.isPlaying()) {
                //pause
                mMediaPlayerWrapper.pause();
            } else {
                playing = true;
                // or just resume
                mMediaPlayerWrapper.start();
            }
        }else{
            playing = true;

            mMediaPlayerWrapper.stop();
            Adhan newAdhan = mAdapter.getItem(position);
            mMediaPlayerWrapper.preparePlayer(newAdhan.getPath());
        }
        // Set on pause as well, so the next tap on the same row resumes instead of reloading the
        // file.
        lastPlayedAdhan = position;

        return playing;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // adView is null when no banner was provided; the player is released on every path because
        // it is always created in onCreate.
        if(adView !=null){
            adView.destroy();
        }
        mMediaPlayerWrapper.release();
        super.onDestroy();
    }

    private class AdhanAdapter extends ArrayAdapter<Adhan> {
        private Context mContext;
        private int layoutResId;

        public AdhanAdapter(Context mContext, int layoutResId,
                            int adhanTitleViewId, ArrayList<Adhan> listArray) {

            super(mContext, layoutResId, adhanTitleViewId, listArray);

            this.mContext = mContext;
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Rows scrolled off screen come back as convertView and are rebound below instead of
            // being inflated again.
            if (convertView == null) {
                convertView = ((Activity) mContext).getLayoutInflater().inflate(layoutResId, parent, false);
            }

            Adhan entry = getItem(position);
            TextView adhanTitleText = convertView.findViewById(R.id.adhan_title);
            adhanTitleText.setText(entry.getLocalisedTitle());

            TextView countryText = convertView.findViewById(R.id.country);
            countryText.setText(entry.getLocalisedCountry());

            AppCompatImageView playButton = convertView.findViewById(R.id.play);
            // A new listener is attached on every bind, so a recycled view never keeps the
            // previous row's position.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only when a different button is tapped does the old one get reset; tapping
                    // the same button leaves the icon to the code below.
                    if (mLastAdhanPlayButton != playButton) {
                        if (mLastAdhanPlayButton != null) {
                            mLastAdhanPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
                        }
                        mLastAdhanPlayButton = playButton;
                    }
                    // The icon follows playAdhan's result: pause while playing, play when paused.
                    boolean playing = playAdhan(position);
                    if (playing) {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_48dp));
                    } else {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
                    }
                }
            });
            // A recycled view shows its own row's icon, and the played row's button is tracked.
            if (position == lastPlayedAdhan) {
                // The view that first showed the played row may since have been recycled for
                // another row, so tracking moves to the view now displaying it.
                mLastAdhanPlayButton = playButton;
                if (mMediaPlayerWrapper.isPlaying()) {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_48dp));
                } else {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
                }
            } else
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));

            return convertView;
        }
    }

}
