/*
 * Binds online Adhan items to list rows, where one row at a time, the one at mExpandedPosition,
 * shows its download, share and play buttons. Row clicks go to the base adapter, which is
 * registered as each row's click listener. The buttons act on the item at the bound position.
 * Download starts DownloadService with the Adhan, share sends the adhan's path as plain text
 * through a chooser, and play opens PlayerActivity with the whole item list and the chosen index.
 * Download and play also log a Firebase Analytics event with the adhan's id and English title.
 */
package org.evbelix.adhans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.PlayerActivity;
import org.evbelix.adhans.R;
import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.adhans.DownloadService;

public class OnlineAdhanListAdapter extends BaseAdhanListAdapter {

    public OnlineAdhanListAdapter(Activity activity, ArrayList<Adhan> items) {
        super(activity, items);
    }

    @Override
    public BaseAdhanListAdapter.BaseAdhanViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.online_adhan_list_item, parent, false);
        final OnlineAdhanViewHolder holder = new OnlineAdhanViewHolder(view);
        // The holder is stored as the row's tag so a click handler that only receives the View can
        // get the holder back.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseAdhanListAdapter.BaseAdhanViewHolder baseAdhanViewHolder, final int position) {

        OnlineAdhanViewHolder adhanViewHolder = (OnlineAdhanViewHolder) baseAdhanViewHolder;
        adhanViewHolder.origPosition = position;

        Adhan adhan = mItems.get(position);

        adhanViewHolder.vAdhanTitle.setText(adhan.getLocalisedTitle());
        adhanViewHolder.vCountry.setText(adhan.getLocalisedCountry());


        // Holders are recycled, so both branches reset the buttons, the divider and the title line
        // mode. Otherwise a reused row could keep another row's expanded state.
        if(position == mExpandedPosition){
            adhanViewHolder.itemView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            adhanViewHolder.itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            adhanViewHolder.vAdhanTitle.setSingleLine(false);

            // These listeners capture the position at bind time, and each rebind replaces them. A
            // collapsed row keeps its old listeners, but its buttons are hidden.
            adhanViewHolder.vDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadAdhan(mItems.get(position));
                }
            });

            adhanViewHolder.vShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the path string is shared as text; the audio file itself is not
                    // attached.
                    String path = mItems.get(position).getPath();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mItems.get(position).getLocalisedTitle());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, path);
                    // A chooser is used so the user picks the target app each time.
                    Intent shareIntent = Intent.createChooser(sendIntent, mOwnerActivity.getString(R.string.share));
                    mOwnerActivity.startActivity(shareIntent);
                }
            });

            adhanViewHolder.vPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playAdhan(position);
                }
            });
        }else{
            adhanViewHolder.itemView.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
            adhanViewHolder.itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            // With no argument, setSingleLine makes the title a single line again after an
            // expanded bind allowed it to wrap.
            adhanViewHolder.vAdhanTitle.setSingleLine();
        }


    }

    /**
     * The download itself runs in DownloadService. This method only sends the Adhan in the intent
     * and records the analytics event.
     */
    private void downloadAdhan(Adhan adhan) {
        Intent intent = new Intent(mOwnerActivity, DownloadService.class);
        intent.setAction(DownloadService.DOWNLOAD_ADHAN_ACTION);
        intent.putExtra(DownloadService.ADHAN_EXTRA, adhan);
        mOwnerActivity.startService(intent);

        Bundle bundle = new Bundle();
        // Concatenating with an empty string turns the numeric id into the String that putString
        // needs.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + adhan.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, adhan.getEnTitle());
        AdhanDownloaderApplication.sFirebaseAnalytics.logEvent("download_adhan", bundle);
    }

    private void playAdhan(int position) {
        Intent intent = new Intent(mOwnerActivity, PlayerActivity.class);
        // The whole current item list and the index are sent, so PlayerActivity gets the full list
        // along with the position to start from.
        intent.putExtra("adhan-list", mItems);
        intent.putExtra("current-adhan", position);
        mOwnerActivity.startActivity(intent);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + mItems.get(position).getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mItems.get(position).getEnTitle());
        AdhanDownloaderApplication.sFirebaseAnalytics.logEvent("stream_adhan", bundle);
    }

    /**
     * Looks up its views once when created, so binding only sets text, visibility and listeners.
     */
    class OnlineAdhanViewHolder extends BaseAdhanListAdapter.BaseAdhanViewHolder {
        TextView vAdhanTitle;
        TextView vCountry;
        ImageButton vDownloadButton;
        ImageButton vPlayButton;
        ImageButton vShareButton;


        public OnlineAdhanViewHolder(View  v) {
            super(v);
            vAdhanTitle = v.findViewById(R.id.adhanTitle);
            vCountry = v.findViewById(R.id.country);
            vDownloadButton = v.findViewById(R.id.download_button);
            vPlayButton = v.findViewById(R.id.play_button);
            vShareButton = v.findViewById(R.id.share_button);
        }
    }
}
