package org.evbelix.adhans.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.evbelix.adhans.R;

/**
 * Shared answer to the storage permission request of the main screen and the folder picker.
 */
public class StoragePermissionCallback {

    public static void onRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The screen reloads so that it reads the folder it could not read before.
            activity.recreate();
        } else {
            Toast.makeText(activity, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
        }
    }
}
