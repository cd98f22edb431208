/*
 * Shows the adhans downloaded to the device. onCreateView checks external storage and loads the
 * list from the local database. It drops entries whose file is gone, both from the list and from
 * the database. It then wraps the adapter in an ad-inserting adapter and shows an empty-state text
 * when no adhans remain. Search text from the options menu feeds the adapter's filter. A local
 * broadcast sent when a download finishes appends the new adhan while the view exists.
 */
package org.evbelix.adhans.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.R;
import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.adhans.DownloadService;
import org.evbelix.adhans.ads.AdUtils;
import org.evbelix.adhans.media.MediaPlayerWrapper;
import org.evbelix.adhans.util.Utils;

public class LocalAdhansFragment extends Fragment implements SearchView.OnQueryTextListener {
    private RecyclerView mRecyclerView;
    private LocalAdhanListAdapter mAdapter;
    private MediaPlayerWrapper mMediaPlayerWrapper;
    private MoPubRecyclerAdapter adapterWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search box appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If storage is unavailable, the dialog finishes the activity and the method returns
        // before any field is set, which is why later methods check mAdapter and adapterWrapper
        // for null.
        if (!Utils.checkExternalStorageState()) {
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setMessage("not mounted or read only");
            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            ab.show();

            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View v = inflater.inflate(R.layout.adhan_list_layout, container, false);

        mRecyclerView = v.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<Adhan> adhans = AdhanDownloaderApplication.localAdhansDb.getAdhanList();
        // This must run before the adapter is built, because the adapter keeps this same list
        // object.
        filterAdhanList(adhans);

        mAdapter = new LocalAdhanListAdapter(getActivity(), adhans);
        // The RecyclerView gets the wrapper, which adds ad rows around mAdapter's rows.
        adapterWrapper = new MoPubRecyclerAdapter(getActivity(), mAdapter);
        mRecyclerView.setAdapter(adapterWrapper);
        AdUtils.prepareRenderersAndLoad(adapterWrapper);

        // This is checked after filtering, so a list whose files are all gone still shows the
        // empty text.
        if (adhans.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            v.findViewById(R.id.no_local_adhans_text_view).setVisibility(View.VISIBLE);
        }

        // Registered against the application context and unregistered in onDestroyView, so a
        // new view registers it once again; if onCreateView returned early, that unregister call
        // gets a receiver that was never registered.
        LocalBroadcastManager.getInstance(AdhanDownloaderApplication.lastInstance).registerReceiver(mDownloadListChangeReceiver,
                new IntentFilter("org.evbelix.adhans.NEW_ADHAN_DOWNLOADED"));

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the wrapper is missing when the storage check failed in onCreateView
        if (AdUtils.getAdsPaused() && adapterWrapper != null) {
            adapterWrapper.clearAds();
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_hint));
        // Lets the expanded search box take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStop() {
        if (mMediaPlayerWrapper != null)
            mMediaPlayerWrapper.stop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(AdhanDownloaderApplication.lastInstance).unregisterReceiver(mDownloadListChangeReceiver);
    }

    /**
     * Removes, from both the list and the database, every entry whose path is not an existing
     * regular file.
     */
    private void filterAdhanList(ArrayList<Adhan> adhans) {
        //checks if the adhan is still there.
        Iterator<Adhan> itr = adhans.iterator();
        while (itr.hasNext()) {
            Adhan adhan = itr.next();
            File file = new File(adhan.getPath());
            if (!file.isFile()) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // adhans.remove would cause inside this loop.
                itr.remove();
                AdhanDownloaderApplication.localAdhansDb.removeAdhan(adhan.getId());
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs on a background thread and replaces the adapter's shown list when results
        // are published. There is no adapter when the storage check failed in onCreateView.
        if (mAdapter != null)
            mAdapter.getFilter().filter(newText);
        // true marks the change as handled. onQueryTextSubmit returns false, so the SearchView's
        // default submit handling still runs.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    private BroadcastReceiver mDownloadListChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("org.evbelix.adhans.NEW_ADHAN_DOWNLOADED")) {
                // DownloadService must put a Serializable Adhan under this key.
                Adhan adhan = (Adhan) intent.getSerializableExtra(DownloadService.ADHAN_EXTRA);
                // addItem also appends to the list that was loaded from the database, since the
                // adapter holds that list.
                mAdapter.addItem(adhan);
                // A count of 1 means the list has just gone from empty to one item, so the empty
                // text is replaced by the list.
                if (mAdapter.getItemCount() == 1) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    if (getView() != null)
                        getView().findViewById(R.id.no_local_adhans_text_view).setVisibility(View.GONE);
                }
            }
        }
    };


}
