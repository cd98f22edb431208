/*
 * Extends the library's file picker so that creating a folder reports that new folder to the
 * listener as the picked result, and it hands permission results to a shared storage-permission
 * handler.
 */
package org.evbelix.adhans.fragments;

import android.net.Uri;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

import org.evbelix.adhans.util.StoragePermissionCallback;

public class MyFilePickerFragment extends FilePickerFragment {

    @Override
    public void onNewFolder(String folderName) {
        File folder = new File(mCurrentPath, folderName);
        folder.mkdirs();
        Uri uri = toUri(folder);
        // Making a folder finishes the pick: the folder's URI goes to the listener as the chosen
        // result.
        mListener.onFilePicked(uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StoragePermissionCallback.onRequestPermissionsResult(getActivity(), permissions, grantResults);
    }
}
