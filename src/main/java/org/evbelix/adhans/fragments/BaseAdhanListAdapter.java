/*
 * A RecyclerView adapter over adhans that expands one row at a time and filters rows by text. It
 * holds two lists. mOriginalItems is the caller's full list, kept by reference. mItems is the list
 * currently shown, a separate list. Additions and removals go to both. A tap on a row, whose view
 * tag must be its holder, moves mExpandedPosition, and subclasses read that value when binding.
 * The filter builds a new list from mOriginalItems off the main thread and swaps it into mItems
 * when the results are published.
 */
package org.evbelix.adhans.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.evbelix.adhans.adhans.Adhan;

public abstract class BaseAdhanListAdapter extends RecyclerView.Adapter<BaseAdhanListAdapter.BaseAdhanViewHolder>
        implements View.OnClickListener, Filterable {

    /**
     * -1 means no row is expanded. Otherwise this is an index into mItems, not into
     * mOriginalItems.
     */
    protected int mExpandedPosition = -1;

    protected Activity mOwnerActivity;

    protected ArrayList<Adhan> mOriginalItems;
    protected ArrayList<Adhan> mItems;

    public BaseAdhanListAdapter(Activity ownerActivity, ArrayList<Adhan> itemList) {
        // The caller's list is kept, not copied, so addItem and remove also change the list the
        // caller holds.
        mOriginalItems = itemList;
        mItems = new ArrayList<>();
        mItems.addAll(mOriginalItems);

        mOwnerActivity = ownerActivity;
    }

    public void addItem(Adhan adhan) {
        mOriginalItems.add(adhan);
        mItems.add(adhan);
        notifyItemInserted(getItemCount() - 1);
    }

    public void remove(Adhan adhan) {
        // The index is taken before removal, because it is needed for the notification. indexOf
        // and remove both match by equals.
        int position = mItems.indexOf(adhan);
        mOriginalItems.remove(adhan);
        mItems.remove(adhan);
        notifyItemRemoved(position);
        // The rows below move up: they are bound again so their positions follow, and the
        // expanded one, which was removed, is forgotten.
        mExpandedPosition = -1;
        // Example: with 5 rows, removing position 1 leaves 4, so positions 1 to 3 (a count of 3)
        // are bound again.
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * Rebuilds the shown list from the full list, which drops any active filter.
     */
    public void updateData() {
        mItems.clear();
        mItems.addAll(mOriginalItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onClick(View v) {
        // origPosition is the position given at the last bind, so it is an index into mItems.
        BaseAdhanViewHolder holder = (BaseAdhanViewHolder) v.getTag();
        int pos = holder.origPosition;
        // Tapping the expanded row collapses it. notifyItemChanged only schedules a rebind, so
        // setting -1 afterwards is still seen when the row is bound.
        if (mExpandedPosition == pos) {
            notifyItemChanged(mExpandedPosition);
            mExpandedPosition = -1;
        } else {
            // Example: row 2 is expanded and row 5 is tapped. Both rows are rebound, and only row
            // 5 shows as expanded.
            if (mExpandedPosition >= 0) {
                notifyItemChanged(mExpandedPosition);
            }
            mExpandedPosition = pos;
            notifyItemChanged(mExpandedPosition);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Filtering moves rows, so the expanded index is cleared to avoid expanding an
                // unrelated row; this runs on the main thread, as taps do.
                mExpandedPosition = -1;
                // performFiltering always builds a fresh list, so mItems never becomes
                // mOriginalItems itself.
                mItems = (ArrayList<Adhan>) results.values;
                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                ArrayList<Adhan> filteredAdhans = new ArrayList<Adhan>();
                // A null or empty query shows a copy of every item.
                if (TextUtils.isEmpty(constraint)) {
                    results.values = new ArrayList<Adhan>();
                    ((ArrayList<Adhan>) results.values).addAll(mOriginalItems);
                    results.count = mOriginalItems.size();
                } else {
                    for (Adhan adhan : mOriginalItems) {
                        // contains is case-sensitive and matches a substring of either the title
                        // or the country. For example, "Mak" matches a title containing "Mak" but
                        // not one containing only "mak".
                        if (adhan.getLocalisedTitle().contains(constraint) || adhan.getLocalisedCountry().contains(constraint)) {
                            filteredAdhans.add(adhan);
                        }
                    }

                    results.values = filteredAdhans;
                    results.count = filteredAdhans.size();
                }

                return results;
            }
        };
    }

    class BaseAdhanViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by the subclass in onBindViewHolder and read in onClick.
         */
        public int origPosition;

        public BaseAdhanViewHolder(View itemView) {
            super(itemView);
        }
    }

}
