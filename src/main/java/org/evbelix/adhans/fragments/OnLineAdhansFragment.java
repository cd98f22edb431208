/*
 * Shows the online adhan catalogue, minus any adhan already in the local database, in a
 * RecyclerView whose adapter is wrapped so native ads can be mixed into the rows. The list is
 * parsed once when the view is built. A swipe refresh starts a download and leaves the spinner
 * running until a "refresh_adhan" or "refresh_adhan_error" local broadcast arrives. The receiver
 * handling those broadcasts is registered in onStart and unregistered in onStop, so refreshes only
 * land while the fragment is started. Typing in the toolbar search view filters the data adapter
 * live.
 */
package org.evbelix.adhans.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.evbelix.adhans.AdhanDownloaderApplication;
import org.evbelix.adhans.R;
import org.evbelix.adhans.adhans.Adhan;
import org.evbelix.adhans.adhans.AdhanListParserV2;
import org.evbelix.adhans.ads.AdUtils;
import org.evbelix.adhans.media.MediaPlayerWrapper;
import org.evbelix.adhans.util.AdhanFileDownloader;
import org.json.JSONException;

public class OnLineAdhansFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    /**
     * Holds mAdapter and is what the RecyclerView actually uses. Ad loading and clearing go
     * through it, while data updates and filtering go through mAdapter.
     */
    private MoPubRecyclerAdapter adapterWrapper;
    private RecyclerView mRecyclerView;
    private OnlineAdhanListAdapter mAdapter;
    /**
     * The same list object is passed to mAdapter, so the receiver changes this list in place
     * rather than reassigning it.
     */
    private ArrayList<Adhan> mAdhans;
    private MediaPlayerWrapper mMediaPlayerWrapper;
    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver mRefreshAdhanListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "refresh_adhan_error" broadcast skips this block and only stops the spinner below.
            if ("refresh_adhan".equals(intent.getAction())) {
                AdhanListParserV2 parser = new AdhanListParserV2(getActivity());
                try {
                    // The list is cleared and refilled in place because the adapter holds this
                    // same list object; replacing the reference would leave the adapter showing
                    // stale data. It is parsed first, so a list that can't be read keeps the old one.
                    ArrayList<Adhan> adhans = parser.parse();
                    mAdhans.clear();
                    mAdhans.addAll(adhans);
                    // Drops adhans already stored locally, the same filter onCreateView applies,
                    // so a refresh never shows a downloaded adhan as online.
                    Iterator<Adhan> iterator = mAdhans.iterator();
                    while (iterator.hasNext()) {
                        Adhan a = iterator.next();
                        if (AdhanDownloaderApplication.localAdhansDb.containsAdhan(a.getId())) {
                            iterator.remove();
                        }
                    }

                    mAdapter.updateData();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs for both actions and on a parse failure, so the spinner always stops once a
            // broadcast arrives.
            swipeRefreshLayout.setRefreshing(false);
        }
    };
    /**
     * Set in onCreateOptionsMenu and read by onRefresh to collapse the search view.
     */
    private MenuItem mSearchMenuItem;

    public OnLineAdhansFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.online_adhan_list_layout, container, false);

        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        AdhanListParserV2 parser = new AdhanListParserV2(getActivity());
        // If parsing throws, the list starts empty, and a refresh can fill it.
        mAdhans = new ArrayList<>();
        try {
            mAdhans = parser.parse();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        // Removal goes through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException.
        Iterator<Adhan> iterator = mAdhans.iterator();
        while (iterator.hasNext()) {
            Adhan a = iterator.next();
            if (AdhanDownloaderApplication.localAdhansDb.containsAdhan(a.getId())) {
                iterator.remove();
            }
        }

        mAdapter = new OnlineAdhanListAdapter(getActivity(), mAdhans);
        adapterWrapper = new MoPubRecyclerAdapter(getActivity(), mAdapter);
        // The wrapper is set on the RecyclerView instead of mAdapter, so rows come through the ad
        // adapter.
        mRecyclerView.setAdapter(adapterWrapper);

        // Ads are loaded only after the wrapper is attached to the RecyclerView.
        AdUtils.prepareRenderersAndLoad(adapterWrapper);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("refresh_adhan");
        intentFilter.addAction("refresh_adhan_error");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshAdhanListReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so ads already placed are cleared if ads were paused while the
        // fragment was away.
        if (AdUtils.getAdsPaused()) {
            adapterWrapper.clearAds();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        mSearchMenuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        searchView.setQueryHint(getString(R.string.search_hint));
        // Without this limit the search view keeps its default width and does not fill the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMediaPlayerWrapper = null;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        if (mMediaPlayerWrapper != null) {
            mMediaPlayerWrapper.stop();
        }

        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshAdhanListReceiver);
        super.onStop();
    }


    @Override
    public void onRefresh() {
        // Clears any active filter and collapses the search view before reloading, so the
        // refreshed list is shown unfiltered.
        mAdapter.getFilter().filter("");
        MenuItemCompat.collapseActionView(mSearchMenuItem);
        AdhanFileDownloader downloader = new AdhanFileDownloader(getActivity());
        // The spinner started by the swipe is only stopped by mRefreshAdhanListReceiver.
        downloader.beginDownloading();      // beginDownloading starts a download of the file
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. Filtering already
        // happens on each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change re-filters, so an empty string restores the full list.
        mAdapter.getFilter().filter(newText);
        return true;
    }

}
