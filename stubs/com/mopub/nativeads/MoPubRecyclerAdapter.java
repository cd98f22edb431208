// Stand-in for the MoPub ads SDK: wraps the app's RecyclerView adapter and places no ads
// (no ad server), so it shows the original rows unchanged and passes on their change notifications.
package com.mopub.nativeads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter original;
    private final List<MoPubAdRenderer> renderers = new ArrayList<>();

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter) {
        original = originalAdapter;
        setHasStableIds(originalAdapter.hasStableIds());
        originalAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int start, int count) { notifyItemRangeChanged(start, count); }
            @Override public void onItemRangeChanged(int start, int count, Object payload) { notifyItemRangeChanged(start, count, payload); }
            @Override public void onItemRangeInserted(int start, int count) { notifyItemRangeInserted(start, count); }
            @Override public void onItemRangeRemoved(int start, int count) { notifyItemRangeRemoved(start, count); }
            @Override public void onItemRangeMoved(int from, int to, int count) {
                if (count == 1) notifyItemMoved(from, to); else notifyDataSetChanged();
            }
        });
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) { renderers.add(renderer); }

    /** No ad server: no ads are placed. */
    public void loadAds(String adUnitId) { }

    /** There are never ads to remove. */
    public void clearAds() { }

    // Counts, view types, ids and bound positions pass straight to the wrapped adapter in this
    // stub, unlike the MoPub SDK's adapter, which adds ad rows and maps positions between the list
    // with ads and the original one.
    @Override public int getItemCount() { return original.getItemCount(); }
    @Override public int getItemViewType(int position) { return original.getItemViewType(position); }
    @Override public long getItemId(int position) { return original.getItemId(position); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return original.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        original.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        original.onBindViewHolder(holder, position, payloads);
    }
}
