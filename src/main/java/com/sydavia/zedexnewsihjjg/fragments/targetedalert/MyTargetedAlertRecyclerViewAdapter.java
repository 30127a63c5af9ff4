/*
 * Binds one CheckBox row per entry of the category list passed to the constructor. The checked
 * categories are kept in mSelected, a separate list owned by the adapter. setSelectedCategories
 * replaces that list and rebinds every row, and user clicks update it through the listener set in
 * onBindViewHolder. getSelectedCategories hands out a copy. Categories are matched by string
 * equality, so two rows with the same name share one checked state.
 */
package com.sydavia.zedexnewsihjjg.fragments.targetedalert;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sydavia.zedexnewsihjjg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per alert category, with a check box that shows and changes whether it is selected.
 */
public class MyTargetedAlertRecyclerViewAdapter extends RecyclerView.Adapter<MyTargetedAlertRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as given, not copied; its size is the row count and its order is the row order.
     */
    private final List<String> mCategories;
    /**
     * Kept apart from the display order; contains and remove compare entries with equals.
     */
    private final List<String> mSelected = new ArrayList<>();

    public MyTargetedAlertRecyclerViewAdapter(List<String> categories) {
        mCategories = categories;
    }

    public void setSelectedCategories(List<String> selected) {
        mSelected.clear();
        mSelected.addAll(selected);
        // Rebinds all rows so every check box matches the new selection.
        notifyDataSetChanged();
    }

    public List<String> getSelectedCategories() {
        // A copy, so callers cannot change the adapter's selection through the returned list.
        return new ArrayList<>(mSelected);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_targetedalert_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String category = mCategories.get(position);
        // A recycled holder still carries the listener of its previous category. Without clearing
        // it first, the setChecked call below would fire that listener and add or remove the wrong
        // category.
        holder.mCheckBox.setOnCheckedChangeListener(null);
        holder.mCheckBox.setText(category);
        holder.mCheckBox.setChecked(mSelected.contains(category));
        holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Removing before adding keeps each category in the list at most once. For
                // example, a checked event for "News" while "News" is already listed still leaves
                // a single entry.
                mSelected.remove(category);
                if (isChecked) {
                    mSelected.add(category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts all categories, not just the selected ones.
        return mCategories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox mCheckBox;

        public ViewHolder(View view) {
            super(view);
            mCheckBox = view.findViewById(R.id.checkBox);
        }
    }
}
