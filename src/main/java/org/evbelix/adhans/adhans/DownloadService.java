/*
 * Runs adhan downloads in the background, started by intents that either request a download or
 * cancel one. Downloads go through a DownloadManager with two threads, built on the first command.
 * mDownloadList maps each download id to its Adhan so the callback can find it; requests add
 * entries, and cancel, success or failure remove them. Each download id is also the notification
 * id, so a download's notification is posted on start, updated on progress and replaced by the
 * success or error notice. A finished file is recorded in the local database and announced with a
 * local broadcast.
 */
package org.evbelix.adhans.adhans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.CancelDownloadActivity;
import org.evbelix.adhans.PlayerActivity;
import org.evbelix.adhans.R;
import org.evbelix.adhans.util.FileUtil;
import org.evbelix.adhans.util.Utils;

public class DownloadService extends Service {

    /**
     * Intent action and extra key that callers use to request a download; the extra must hold a
     * Serializable Adhan.
     */
    public static String DOWNLOAD_ADHAN_ACTION = "org.evbelix.adhans.DOWNLOAD";
    public static String ADHAN_EXTRA = "adhan";

    /**
     * Keyed by the id that DownloadManager.add returns; it holds only downloads that have not yet
     * succeeded, failed or been cancelled.
     */
    private HashMap<Integer, Adhan> mDownloadList = new HashMap<>();
    private DownloadManager mDownloadManager = null;
    /**
     * Read when a download starts, so the folder chosen in the settings applies to the next
     * download.
     */
    private static String dirPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AdhanDownloaderApplication.refreshLanguage(this);

        // Built lazily once per service instance with a pool size of two, then reused by later
        // commands.
        if (mDownloadManager == null) {
            DownloadManager.Builder builder = new DownloadManager.Builder();
            builder.context(this);
            builder.threadPoolSize(2);

            mDownloadManager = builder.build();
        }

        if (intent != null) {
            if (DOWNLOAD_ADHAN_ACTION.equals(intent.getAction())) {
                if (intent.hasExtra(ADHAN_EXTRA)) {
                    Adhan adhan = (Adhan) intent.getSerializableExtra(ADHAN_EXTRA);
                    // Adhan.equals compares ids, so a second request for an adhan already in the
                    // map is ignored until the first download ends.
                    if (!mDownloadList.containsValue(adhan))
                        startDownload(adhan);
                } else {
                    throw new UnsupportedOperationException("Adhan to be downloaded must be specified");
                }
            } else if ("org.evbelix.adhans.CANCEL".equals(intent.getAction())) {
                // A cancel carries the download id in download-id, and -1 means the extra was
                // absent, so nothing happens. The manager stops the transfer, the matching
                // notification is removed and the map entry is dropped, which makes later progress
                // callbacks for that id return early.
                int id = intent.getIntExtra("download-id", -1);
                if (id != -1) {
                    mDownloadManager.cancel(id);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(id);

                    mDownloadList.remove(id);
                }
            }
        }

        // If the process is killed while the service is started, the system restarts it and
        // redelivers the last intent, which can start that download again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startDownload(Adhan adhan) {
        dirPath = AdhanDownloaderApplication.prefs.getString(getString(R.string.prefDirectoryKey), Utils.getDefaultStorage());

        // The Wi-Fi-only preference allows just the Wi-Fi type; otherwise the two network flags
        // are combined with a bitwise OR so that either network may be used.
        int networkType = AdhanDownloaderApplication.prefs.getBoolean(getString(R.string.prefDownloadAdhanWifiOnlyKey), false) ?
                DownloadRequest.NETWORK_WIFI :
                DownloadRequest.NETWORK_MOBILE | DownloadRequest.NETWORK_WIFI;


        DownloadRequest.Builder builder = new DownloadRequest.Builder();
        builder.url(adhan.getPath());
        // Sets the retry count and delay, and reports progress every 500 ms.
        builder.retryTime(2);
        builder.retryInterval(2, TimeUnit.SECONDS);
        builder.progressInterval(500, TimeUnit.MILLISECONDS);
        builder.destinationFilePath(getDownloadLocation(adhan));
        builder.allowedNetworkTypes(networkType);
        builder.downloadCallback(mDownloadCallback);

        DownloadRequest request = builder.build();

        // Any earlier file at the destination, for instance from a previous download of the same
        // adhan, is removed before the new request is queued.
        new File(getDownloadLocation(adhan)).delete();

        int downloadId = mDownloadManager.add(request);
        mDownloadList.put(downloadId, adhan);
    }

    /**
     * Builds the destination name from the id, an underscore, the English title with spaces turned
     * into hyphens, and .mp3. For example, id 12 and title "Adhan Makkah" give
     * 12_Adhan-Makkah.mp3.
     */
    private String getDownloadLocation(Adhan adhan) {

        File downloadLocation;

        // If we are downloading to an external sdcard, download it first to internal storage then move that file to dirPath

        if (Utils.hasLollipop() && FileUtil.isOnExtSdCard(new File(dirPath))) {
            downloadLocation = getExternalFilesDir("tmp");
        } else
            downloadLocation = new File(dirPath);


        // mkdir creates only the last folder level of the path.
        if (!downloadLocation.exists())
            downloadLocation.mkdir();

        File file = new File(downloadLocation, (adhan.getId() + "_" + adhan.getEnTitle().replace(' ', '-') + ".mp3"));

        return file.getAbsolutePath();
    }

    private DownloadCallback mDownloadCallback = new DownloadCallback() {
        @Override
        public void onStart(int id, long totalBytes) {
            // Notifications use the downloading channel and are marked ongoing, so they stay until
            // they are replaced or cancelled.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this, "downloading");

            Adhan adhan = mDownloadList.get(id);

            mBuilder.setOngoing(true);
            Intent intent = new Intent(DownloadService.this, CancelDownloadActivity.class);
            // Tapping the notification opens CancelDownloadActivity with this download id.
            intent.putExtra("download-id", id);

            // The download id is the request code, so each download keeps its own PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentTitle(getString(R.string.downloading));
            mBuilder.setContentText(adhan.getLocalisedTitle());
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mBuilder.setTicker(getString(R.string.downloading));
            mBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(id, mBuilder.build());
        }

        @Override
        public void onProgress(int id, long currentBytes, long totalBytes) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this, "downloading");

            mBuilder.setOngoing(true);

            Adhan adhan = mDownloadList.get(id);

            // A cancelled download has already left the map, so without this check a late progress
            // call would repost the notification that the cancel removed.
            if (adhan == null)
                return;


            Intent intent = new Intent(DownloadService.this, CancelDownloadActivity.class);
            intent.putExtra("download-id", id);

            PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentTitle("");
            mBuilder.setContentText(adhan.getLocalisedTitle());
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mBuilder.setTicker(getString(R.string.downloading));
            mBuilder.setContentIntent(pendingIntent);


            // Percentage from bytes, e.g. 250000 of 1000000 gives 25. An unknown total of 0 or
            // less gives no percentage, so the bar then shows no amount.
            int progress = (int) (currentBytes * 100f / totalBytes);

            mBuilder.setProgress(100, progress, totalBytes <= 0);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(id, mBuilder.build());
        }

        @Override
        public void onSuccess(int id, String filePath) {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this, "downloading");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The entry is removed before the file is checked, so either outcome below ends
            // tracking and a new request for this adhan can start.
            Adhan adhan = mDownloadList.get(id);
            mDownloadList.remove(id);

            File file = new File(filePath);

            // A success callback with no file on disk is treated as an error: the user gets the
            // error notice in place of the progress one, and nothing is saved or broadcast.
            if (!file.exists()) {
                mBuilder.setContentTitle(getString(R.string.exception));
                mBuilder.setContentText(adhan.getLocalisedTitle() + " " + getString(R.string.exception_text));
                mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                mBuilder.setTicker(getString(R.string.exception));
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                mBuilder.setContentIntent(PendingIntent.getActivity(DownloadService.this, 0, new Intent(), 0));

                notificationManager.notify(id, mBuilder.build());
                return;
            }

            // As stated in getDownloadLocation(), if we're downloading to an external sdcard, we move the adhan from internal storage to external storage

            if (Utils.hasLollipop() && FileUtil.isOnExtSdCard(new File(dirPath))) {
                boolean moved;
                File src = new File(filePath);
                File dst = new File(dirPath, src.getName());

                moved = FileUtil.moveFile(src, dst);

                // If the move fails, the path stays at the temporary internal file, and that path
                // is what gets saved.
                if (moved) {
                    filePath = dst.getPath();
                }
            }

            // From here on the Adhan carries the local file path, which is what the database row
            // and the broadcast receive.
            adhan.setPath(filePath);
            // The database row uses the adhan id as its primary key, so a second insert of the
            // same id fails and returns false without changing the saved row.
            AdhanDownloaderApplication.localAdhansDb.insertAdhan(adhan);

            Intent intent = new Intent("org.evbelix.adhans.NEW_ADHAN_DOWNLOADED");
            intent.putExtra(DownloadService.ADHAN_EXTRA, adhan);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

            mBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
            mBuilder.setContentTitle(adhan.getLocalisedTitle());
            mBuilder.setContentText(getString(R.string.download_complete));

            // The completion notice opens PlayerActivity with a one-element adhan-list and
            // current-adhan set to 0, which points at this adhan.
            Intent resultIntent = new Intent(DownloadService.this, PlayerActivity.class);
            ArrayList<Adhan> list = new ArrayList<>();
            list.add(adhan);

            resultIntent.putExtra("adhan-list", list);
            resultIntent.putExtra("current-adhan", 0);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(DownloadService.this, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            notificationManager.notify(id, mBuilder.build());

            // Analytics records the adhan id as text, along with its English title.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + adhan.getId());
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, adhan.getEnTitle());
            AdhanDownloaderApplication.sFirebaseAnalytics.logEvent("download_success", params);

        }

        @Override
        public void onFailure(int id, int statusCode, String errMsg) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this, "downloading");

            Adhan adhan = mDownloadList.get(id);
            mDownloadList.remove(id);

            String errorMessage;

            // Any error message containing "allow" gets the network-not-allowed text; a null or
            // other message gets the generic error text.
            if (errMsg != null && errMsg.contains("allow"))
                errorMessage = getString(R.string.network_not_allowed);
            else
                errorMessage = getString(R.string.exception_text);

            mBuilder.setContentTitle(adhan.getLocalisedTitle());
            mBuilder.setContentText(errorMessage);
            mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
            mBuilder.setTicker(getString(R.string.exception));
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setContentIntent(PendingIntent.getActivity(DownloadService.this, 0, new Intent(), 0));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting with the same id replaces the ongoing progress notification with this error
            // notice.
            notificationManager.notify(id, mBuilder.build());
        }
    };
}
