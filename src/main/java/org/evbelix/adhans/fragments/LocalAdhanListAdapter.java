/*
 * A concrete adapter for adhans stored on the device. Each row shows a title and a country. The
 * expanded row also shows buttons to delete the adhan, play it, share it, set it as the alarm
 * sound, or send it to another app. onCreateViewHolder tags each row with its holder and sends
 * taps to the base onClick, which chooses the expanded row. onBindViewHolder shows and wires the
 * buttons only for that row. Each action looks up its Adhan in mItems by the bound position, which
 * is an index into the shown, possibly filtered, list, and works on the file at its path.
 */
package org.evbelix.adhans.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.PlayerActivity;
import org.evbelix.adhans.R;
import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.util.FileUtil;
import org.evbelix.adhans.util.Utils;
import org.evbelix.adhans.util.Version;

public class LocalAdhanListAdapter extends BaseAdhanListAdapter {


    public LocalAdhanListAdapter(Activity ownerActivity, ArrayList<Adhan> itemList) {
        super(ownerActivity, itemList);
    }

    @Override
    public BaseAdhanListAdapter.BaseAdhanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_adhan_list_item, parent, false);

        LocalAdhanViewHolder holder = new LocalAdhanViewHolder(v);
        // The base onClick reads this tag back to find the holder and its position.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseAdhanListAdapter.BaseAdhanViewHolder baseViewHolder, final int position) {
        LocalAdhanViewHolder viewHolder = (LocalAdhanViewHolder) baseViewHolder;
        // Records the position for the base class's expand toggle.
        baseViewHolder.origPosition = position;
        Adhan adhan = mItems.get(position);
        viewHolder.vAdhanTitle.setText(adhan.getLocalisedTitle());
        viewHolder.vCountry.setText(adhan.getLocalisedCountry());

        // Listeners are set only on the expanded row and capture this bind's position. remove
        // rebinds the rows below it, so those captured positions move with the rows.
        if (position == mExpandedPosition) {
            viewHolder.itemView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            // The title wraps when the row is expanded and returns to a single line when it
            // collapses.
            viewHolder.vAdhanTitle.setSingleLine(false);
            viewHolder.vDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAdhan(position);
                }
            });

            viewHolder.vSalaatFirstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useAdhanInSalaatFirst(position);
                }
            });

            viewHolder.vPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAdhan(position);
                }
            });

            viewHolder.vShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareAdhan(position);
                }
            });

            viewHolder.vUseAsAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    useAsAlarm(position);
                }
            });

        } else {
            // Holders are recycled, so a collapsed bind must hide the buttons again. Listeners
            // from an earlier expanded bind stay attached, but their buttons are GONE.
            viewHolder.itemView.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
            viewHolder.itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            viewHolder.vAdhanTitle.setSingleLine();
        }

    }

    private void useAsAlarm(int position) {
        // Below API 23 this is true without calling canWrite. From API 23 on, changing the default
        // alarm sound requires the user to grant write-settings access.
        boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(mOwnerActivity);
        if (!permissionGranted) {
            Snackbar sb = Snackbar.make(mOwnerActivity.findViewById(android.R.id.content),
                    mOwnerActivity.getResources().getString(R.string.cant_write_settings), Snackbar.LENGTH_LONG);
            sb.setAction(mOwnerActivity.getResources().getString(R.string.app_settings), new View.OnClickListener() {

                // The action can only be shown from API 23 on, because permissionGranted is always
                // true below that.
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" URI opens the settings page for this app rather than a
                    // general list.
                    settingsIntent.setData(Uri.parse("package:" + mOwnerActivity.getPackageName()));
                    mOwnerActivity.startActivity(settingsIntent);
                }
            });
            sb.show();
            return;
        }

        final Adhan adhan = mItems.get(position);
        // Registers the file in the MediaStore as an alarm and notification sound, not as a
        // ringtone or music.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, adhan.getPath());
        values.put(MediaStore.MediaColumns.TITLE, adhan.getLocalisedTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File mp3 = new File(adhan.getPath());

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(mp3.getAbsolutePath());
        // Any existing row for the same path is deleted first, so the insert below creates the
        // only entry for this file.
        mOwnerActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{mp3.getAbsolutePath()});

        // If insert returns null, the alarm is left as it was and the failure is shown.
        Uri newUri = mOwnerActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            Snackbar.make(mOwnerActivity.findViewById(android.R.id.content), R.string.alarm_not_set, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Makes the new entry the system's default alarm sound.
        RingtoneManager.setActualDefaultRingtoneUri(mOwnerActivity, RingtoneManager.TYPE_ALARM, newUri);
        Snackbar.make(mOwnerActivity.findViewById(android.R.id.content),
                mOwnerActivity.getResources().getString(R.string.adhan_selected, adhan.getLocalisedTitle()), Snackbar.LENGTH_SHORT).show();
    }

    private void deleteAdhan(final int position) {
        // The Adhan is read when the button is tapped, so the dialog acts on that object even if
        // rows move while it is open.
        final Adhan adhan = mItems.get(position);
        AlertDialog.Builder adb = new AlertDialog.Builder(mOwnerActivity);
        adb.setMessage(R.string.delete_confirmation);
        adb.setNegativeButton(android.R.string.no, null);
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list and the database change only if the file was deleted. Otherwise nothing
                // happens and no message is shown.
                if (FileUtil.deleteFile(new File(adhan.getPath()))) {
                    remove(adhan);
                    AdhanDownloaderApplication.localAdhansDb.removeAdhan(adhan.getId());
                }
            }

        });
        adb.show();
    }

    private void shareAdhan(int position) {
        Adhan adhan = mItems.get(position);
        File file = new File(adhan.getPath());
        // getUriForFile throws if no FileProvider with this authority covers the file's directory.
        Uri uriToFile = FileProvider.getUriForFile(mOwnerActivity, "org.evbelix.adhans.provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/mp3");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
        // The flag lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, mOwnerActivity.getString(R.string.share));
        mOwnerActivity.startActivity(chooser);
    }

    private void playAdhan(int position) {
        Intent i = new Intent(mOwnerActivity, PlayerActivity.class);
        // Passes the whole shown list (Adhan is Serializable) and the index, so the player starts
        // at this adhan within the same list.
        i.putExtra("adhan-list", mItems);
        i.putExtra("current-adhan", position);
        mOwnerActivity.startActivity(i);
    }

    private void useAdhanInSalaatFirst(int position) {
        Adhan adhan = mItems.get(position);

        // An intent with a custom action for the other app, which is identified below by its
        // package name.
        Intent salaatFirstIntent = new Intent("org.evbelix.salaat.SET_ADHAN");
        PackageInfo packageInfo = Utils.getPackageInfo("org.evbelix.salaat", mOwnerActivity);

        // Only version 5.0.0 or later also gets a content URI with read and persistable grants.
        // For example, "4.9.1" gets only the extras below, while "5.0.0" gets the URI as well.
        if (packageInfo != null && (new Version(packageInfo.versionName).compareTo(new Version("5.0.0")) >= 0)) {
            salaatFirstIntent.setData(FileProvider.getUriForFile(mOwnerActivity, "org.evbelix.adhans.fileprovider", new File(adhan.getPath())));
            salaatFirstIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }


        // The path and the three localised titles are always sent.
        salaatFirstIntent.putExtra("url", adhan.getPath());
        salaatFirstIntent.putExtra("en_title", adhan.getEnTitle());
        salaatFirstIntent.putExtra("fr_title", adhan.getFrTitle());
        salaatFirstIntent.putExtra("ar_title", adhan.getArTitle());
        // No matching activity means the app is either missing or does not handle this action.
        // packageInfo decides which message is shown.
        if (salaatFirstIntent.resolveActivity(mOwnerActivity.getPackageManager()) != null) {
            mOwnerActivity.startActivity(salaatFirstIntent);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(mOwnerActivity);
            final Intent updateSalaatFirstIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.evbelix.salaat"));

            adb.setNegativeButton(android.R.string.cancel, null);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // startActivity throws if no app can open the market URI. That error is
                        // only logged.
                        mOwnerActivity.startActivity(updateSalaatFirstIntent);
                    } catch (Exception ex) {
                        Log.e("adhan_downloader", "is update url correct?" + ex);
                    }
                }
            });

            if (packageInfo == null) {
                adb.setMessage(R.string.salaat_first_not_installed);
            } else {
                adb.setMessage(R.string.salaat_first_not_updated);
            }

            adb.show();
        }

        // The event is logged every time, whether or not the intent was delivered.
        Bundle salaatFirstEventBundle = new Bundle();
        salaatFirstEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, mItems.get(position).getId() + "");
        salaatFirstEventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mItems.get(position).getEnTitle());
        AdhanDownloaderApplication.sFirebaseAnalytics.logEvent("use_adhan", salaatFirstEventBundle);
    }


    // for optimization purposes
    class LocalAdhanViewHolder extends BaseAdhanListAdapter.BaseAdhanViewHolder {
        TextView vAdhanTitle;
        TextView vCountry;
        ImageButton vDeleteButton;
        ImageButton vSalaatFirstButton;
        ImageButton vPlayButton;
        ImageButton vShareButton;
        ImageButton vUseAsAlarm;

        public LocalAdhanViewHolder(View itemView) {
            super(itemView);
            vAdhanTitle = itemView.findViewById(R.id.adhanTitle);
            vCountry = itemView.findViewById(R.id.country);
            vDeleteButton = itemView.findViewById(R.id.delete_button);
            vPlayButton = itemView.findViewById(R.id.play_button);
            vSalaatFirstButton = itemView.findViewById(R.id.salaat_fist_button);
            vShareButton = itemView.findViewById(R.id.share_button);
            vUseAsAlarm = itemView.findViewById(R.id.use_as_alarm_button);
        }


    }

}
