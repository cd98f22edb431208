/*
 * Asks the user to confirm cancelling a download. Yes sends a CANCEL action with the download id
 * to DownloadService. Every outcome, whether yes, no or dismissing the dialog, finishes this
 * activity.
 */
package org.evbelix.adhans;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.evbelix.adhans.adhans.DownloadService;

public class CancelDownloadActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the dialog is built, so its message and buttons use the language chosen
        // in the preferences.
        AdhanDownloaderApplication.refreshLanguage(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cancel_download_confirmation);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(CancelDownloadActivity.this, DownloadService.class);
                intent.setAction("org.evbelix.adhans.CANCEL");
                // Passes on the id this activity was started with, or -1 if the starting intent
                // carried none.
                intent.putExtra("download-id",
                        getIntent().getIntExtra("download-id", -1));
                // startService delivers the CANCEL action to DownloadService's command handling;
                // this activity finishes without waiting for any result.
                startService(intent);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Back or a tap outside the dialog closes this screen too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.show();
    }
}
