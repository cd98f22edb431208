/*
 * Hosts a file picker over local files that uses the app's own picker fragment. getFragment builds
 * that fragment and hands it every option the picker was started with.
 */
package org.evbelix.adhans.settings;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

import org.evbelix.adhans.fragments.MyFilePickerFragment;

public class MyFilePicker extends AbstractFilePickerActivity<File> {

	public MyFilePicker() {
		super();
	}

	@Override
	protected AbstractFilePickerFragment<File> getFragment(final String startPath,
														   int mode, boolean allowMultiple, boolean allowDirCreate,
														   boolean allowExistingFile, boolean singleClick) {
		AbstractFilePickerFragment<File> fragment = new MyFilePickerFragment();
        // Every option is passed through unchanged, so the start path, mode and flags given to
        // this activity reach the fragment exactly as supplied.
        fragment.setArgs(startPath, mode, allowMultiple, allowDirCreate, allowExistingFile, singleClick);
		return fragment;
	}
}
