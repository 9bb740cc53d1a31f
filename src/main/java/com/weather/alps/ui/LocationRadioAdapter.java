/*
 * Shows LocationItem rows as radio buttons, with at most one checked, the one at selectedPosition.
 * setData rebuilds the rows with the optional Follow Me location at position 0 and clears the
 * selection. A click on a row's button goes through select, which moves the selection, redraws
 * every row and then tells the listener the old and new locations. The getters check that
 * selectedPosition is in range, so they return null or false rather than fail when nothing is
 * picked.
 */
package com.weather.alps.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.weather.alps.R;
import com.weather.dal2.locations.SavedLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of locations to pick one from, as radio buttons: the Follow Me location first, then the
 * saved ones. Subclasses choose the selection that setData starts with.
 */
public class LocationRadioAdapter extends RecyclerView.Adapter<LocationRadioAdapter.ViewHolder> {

    /**
     * Told when the user picks another location.
     */
    public interface LocationClickListener {
        /**
         * @param oldLocation the location picked before, or null
         */
        void onLocationClick(@Nullable SavedLocation oldLocation, SavedLocation newLocation);
    }

    /**
     * One row of the list.
     */
    protected static final class LocationItem {
        private final SavedLocation location;
        /**
         * True only for the row built from setData's followMe argument.
         */
        private final boolean followMe;

        LocationItem(final SavedLocation location, final boolean followMe) {
            this.location = location;
            this.followMe = followMe;
        }

        public SavedLocation getLocation() {
            return location;
        }
    }

    private final LayoutInflater inflater;
    protected final List<LocationItem> locations = new ArrayList<>();
    /** The position of the picked row; -1 for none. */
    protected int selectedPosition = -1;
    @Nullable
    private LocationClickListener locationClickListener;

    public LocationRadioAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setLocationClickListener(@Nullable final LocationClickListener locationClickListener) {
        this.locationClickListener = locationClickListener;
    }

    /**
     * Replaces the rows; nothing is picked.
     */
    public void setData(final Iterable<SavedLocation> locations, @Nullable final SavedLocation followMe) {
        this.locations.clear();
        if (followMe != null) {
            this.locations.add(new LocationItem(followMe, true));
        }
        for (final SavedLocation location : locations) {
            this.locations.add(new LocationItem(location, false));
        }
        // Reset because the old position could now name another location or lie past the end, e.g.
        // row 3 after only two locations are loaded.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Nullable
    public SavedLocation getSelectedLocation() {
        // Null both for -1 and for a position that no longer exists, e.g. 2 when only two rows
        // remain.
        return selectedPosition < 0 || selectedPosition >= locations.size() ? null : locations.get(selectedPosition).location;
    }

    public boolean isSelectedLocationFollowMe() {
        return selectedPosition >= 0 && selectedPosition < locations.size() && locations.get(selectedPosition).followMe;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.location_radio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.radioButton.setText(locations.get(position).location.getDisplayName());
        // Every bind sets the checked state from selectedPosition, so the previous row is
        // unchecked only by the full redraw that select asks for.
        holder.radioButton.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    private void select(final int position) {
        // NO_POSITION comes from a click while the row's adapter position is unknown, e.g. during
        // a data change. A click on the row that is already picked is ignored, so the listener
        // hears only real changes.
        if (position == RecyclerView.NO_POSITION || position == selectedPosition) {
            return;
        }
        // Read before selectedPosition changes, so the listener gets the previous location.
        final SavedLocation oldLocation = getSelectedLocation();
        selectedPosition = position;
        notifyDataSetChanged();
        if (locationClickListener != null) {
            locationClickListener.onLocationClick(oldLocation, locations.get(position).location);
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton radioButton;

        ViewHolder(final View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.location_radio);
            // The position is read when the click happens, not when the row is bound, so the right
            // row is picked even after rows have moved.
            radioButton.setOnClickListener(v -> select(getAdapterPosition()));
        }
    }
}
