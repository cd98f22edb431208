package org.evbelix.adhans.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.R;

/**
 * Language, download folder and Wi-Fi-only downloads, kept in the default shared preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        private static final int REQUEST_FOLDER = 1;

        private Preference mFolder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            findPreference(getString(R.string.prefLanguageKey)).setOnPreferenceChangeListener((preference, value) -> {
                // Stored at once, since refreshLanguage reads the preference.
                AdhanDownloaderApplication.prefs.edit().putString(preference.getKey(), (String) value).apply();
                AdhanDownloaderApplication.refreshLanguage(getActivity());
                getActivity().setResult(Activity.RESULT_OK);
                return true;
            });

            mFolder = findPreference(getString(R.string.prefDirectoryKey));
            mFolder.setSummary(getFolder());
            mFolder.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), MyFilePicker.class);
                intent.putExtra(AbstractFilePickerActivity.EXTRA_MODE, AbstractFilePickerActivity.MODE_DIR);
                intent.putExtra(AbstractFilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                intent.putExtra(AbstractFilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(AbstractFilePickerActivity.EXTRA_START_PATH, getFolder());
                startActivityForResult(intent, REQUEST_FOLDER);
                return true;
            });
        }

        private String getFolder() {
            return AdhanDownloaderApplication.prefs.getString(getString(R.string.prefDirectoryKey),
                    org.evbelix.adhans.util.Utils.getDefaultStorage());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_FOLDER && resultCode == Activity.RESULT_OK) {
                String folder = Utils.getFileForUri(data.getData()).getPath();
                AdhanDownloaderApplication.prefs.edit().putString(getString(R.string.prefDirectoryKey), folder).apply();
                mFolder.setSummary(folder);
            }
        }
    }
}
