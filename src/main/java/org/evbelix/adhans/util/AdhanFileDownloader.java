/*
 * Downloads a JSON list from the URL stored under the remote config key adhans_url into a
 * temporary file on a background thread. On the main thread it then replaces the stored list with
 * that file. Listeners learn the result through local broadcasts: refresh_adhan on success and
 * refresh_adhan_error on any failure. Call beginDownloading once per instance, because an
 * AsyncTask can only be executed once.
 */
package org.evbelix.adhans.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdhanFileDownloader extends AsyncTask<Void, Void, Boolean>{

    private Context mContext;

    public AdhanFileDownloader(Context context) {
        mContext = context;
    }

    public void beginDownloading() {
        // Running on the shared thread pool, instead of the default serial executor, keeps this
        // download from waiting behind other queued AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Writing to a .tmp name leaves the previous list untouched until the whole body has
        // arrived.
        File tempDownloadFile = new File(mContext.getFilesDir(), "online_adhan_list_v2.json.tmp");
        FileOutputStream fileOutput;
        BufferedOutputStream outputStream;

        if (tempDownloadFile.exists())
            tempDownloadFile.delete();

        try {
            // A malformed URL value makes the constructor throw MalformedURLException, a subclass
            // of IOException, so the catch below turns it into false.
            URL myFileUrl = new URL(FirebaseRemoteConfig.getInstance().getString("adhans_url"));
            HttpURLConnection connection = (HttpURLConnection) myFileUrl.openConnection();
            fileOutput = new FileOutputStream(tempDownloadFile.getPath());
            outputStream = new BufferedOutputStream(fileOutput);
            // Only status 200 counts as success; any other status closes the still-empty temp file
            // and reports failure.
            if (connection.getResponseCode() == 200) {
                try {
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int bufferLength;
                    // read returns -1 at end of stream, so a zero-length read just writes nothing
                    // and the loop continues.
                    while ((bufferLength = inputStream.read(buffer)) >= 0) {
                        outputStream.write(buffer, 0, bufferLength);
                    }
                    outputStream.flush();
                    return true;
                } finally {
                    // This runs even when copying threw, and it forces the written bytes to
                    // storage before the file is closed and later renamed.
                    fileOutput.getFD().sync();
                    outputStream.close();
                    connection.disconnect();
                }
            } else {
                outputStream.close();
                connection.disconnect();
                return false;
            }
        } catch (IOException e) {
            // Any I/O failure lands here, including one thrown in the finally block, which
            // replaces the pending true result.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // On failure the partial temp file is discarded, and the previously stored list is left as
        // it was.
        if (!success) {
            mContext.deleteFile("online_adhan_list_v2.json.tmp");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("refresh_adhan_error"));
        }
        else {
            // The old list is deleted before the rename, so if renameTo then fails, no list is
            // left under the final name and the error broadcast is sent.
            mContext.deleteFile("online_adhan_list_v2.json");
            File tempDownloadFile = new File(mContext.getFilesDir(), "online_adhan_list_v2.json.tmp");
            File newDownloadFile = new File(mContext.getFilesDir(), "online_adhan_list_v2.json");
            // swap them
            if (tempDownloadFile.renameTo(newDownloadFile))
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("refresh_adhan"));
            else {
                Toast.makeText(mContext, "Uknown Error", Toast.LENGTH_LONG).show();
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("refresh_adhan_error"));
            }
        }
    }

}
