/*
 * Turns one PlusThreeFacade into a list of module rows. setData gives each module object its part
 * of the facade, keeps the whole facade for the plus-three tiles and rebuilds moduleTypes, the
 * view type at each position. getItemCount and getItemViewType read only that list;
 * onCreateViewHolder maps a type to its holder, and onBindViewHolder reads the module data at bind
 * time. Rows therefore always show the data of the last setData call.
 */
package com.weather.alps.front.today;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weather.alps.R;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.facade.PlusThreeFacade;
import com.weather.alps.front.today.plusthree.PlusThreeModuleViewHolder;
import com.weather.dal2.locations.SavedLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The Today tab's modules, top to bottom: the current conditions, the plus-three tiles, the next
 * hours, today's forecast (when there is one), the map and, when the config enables it, the link
 * to the web site. They all show the data of one location, given by {@link #setData}; without
 * current conditions there are no modules.
 */
final class TodayModuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values are view types, not positions: the order on screen comes from moduleTypes. CTA
     * is the default branch of both switches.
     */
    private static final int RIGHT_NOW = 0;
    private static final int PLUS_THREE = 1;
    private static final int HOURLY = 2;
    private static final int ONE_DAY = 3;
    private static final int MAP = 4;
    private static final int CTA = 5;
    /**
     * Handed to the hourly module and to the plus-three holder; the hourly limit is read back
     * through getMaxHoursToShow at bind time.
     */
    private static final int MAX_HOURS = 6;
    private static final int MAX_TILES = 3;

    private final RightNowModule rightNowModule = new RightNowModule(CurrentWeatherFacade.class);
    private final HourlyModule hourlyModule = new HourlyModule(HourlyWeatherFacade.class, MAX_HOURS);
    private final OneDayModule oneDayModule = new OneDayModule(DailyWeatherFacade.class);
    private final MapModule mapModule = new MapModule(SavedLocation.class);
    private final CtaModule ctaModule = new CtaModule(SavedLocation.class);
    private final boolean showCta;
    /** The module type at each position. */
    private final List<Integer> moduleTypes = new ArrayList<>();
    /**
     * The plus-three holder takes the whole facade, not one module's part, so the facade is kept
     * as given.
     */
    @Nullable
    private PlusThreeFacade plusThreeFacade;

    /**
     * @param showCta whether the link to the web site ends the modules
     */
    TodayModuleAdapter(final boolean showCta) {
        this.showCta = showCta;
    }

    /**
     * Shows one location's data, or no modules for null.
     */
    void setData(@Nullable final PlusThreeFacade data) {
        // For null every module is cleared, so hasData is false and the list ends up empty.
        plusThreeFacade = data;
        final CurrentWeatherFacade current = data == null ? null : data.getCurrentData();
        final SavedLocation location = current == null ? null : current.getSavedLocation();
        rightNowModule.setModuleData(current);
        hourlyModule.setModuleData(data == null ? null : data.getHourlyData());
        oneDayModule.setModuleData(data == null ? null : data.getDailyData());
        mapModule.setModuleData(location);
        ctaModule.setModuleData(location);

        // Cleared first so that a second call replaces the positions instead of appending to them.
        moduleTypes.clear();
        // Only the current conditions decide whether any row exists; the plus-three and hourly
        // rows are added whatever their own parts hold.
        if (hasData()) {
            moduleTypes.add(RIGHT_NOW);
            moduleTypes.add(PLUS_THREE);
            moduleTypes.add(HOURLY);
            // OneDayModuleViewHolder reads the day at index 0, so this row needs at least one day.
            // With full data and showCta true there are six rows (RIGHT_NOW, PLUS_THREE, HOURLY,
            // ONE_DAY, MAP, CTA); with no days, five.
            final DailyWeatherFacade daily = oneDayModule.getModuleData();
            if (daily != null && !daily.dailyWeatherList.isEmpty()) {
                moduleTypes.add(ONE_DAY);
            }
            moduleTypes.add(MAP);
            if (showCta) {
                moduleTypes.add(CTA);
            }
        }
        // The count and the types at any position may both change, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    /**
     * @return true when there are current conditions to show
     */
    boolean hasData() {
        // A facade that reports itself empty counts the same as none.
        final CurrentWeatherFacade current = rightNowModule.getModuleData();
        return current != null && !current.isEmpty();
    }

    @Override
    public int getItemCount() {
        return moduleTypes.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return moduleTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case RIGHT_NOW:
                return new RightNowModuleViewHolder(inflate(inflater, R.layout.today_right_now_module, parent));
            case PLUS_THREE:
                return new PlusThreeModuleViewHolder(inflate(inflater, R.layout.today_plus_three_module, parent), MAX_TILES);
            case HOURLY:
                return new HourlyModuleViewHolder(inflate(inflater, R.layout.today_hourly_module, parent));
            case ONE_DAY:
                return new OneDayModuleViewHolder(inflate(inflater, R.layout.today_one_day_module, parent));
            case MAP:
                return new MapModuleViewHolder(inflate(inflater, R.layout.today_map_module, parent));
            default:
                return new CtaModuleViewHolder(inflate(inflater, R.layout.today_cta_module, parent), "today", "today");
        }
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row itself.
     */
    private static View inflate(final LayoutInflater inflater, final int layout, final ViewGroup parent) {
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each cast matches the holder that onCreateViewHolder builds for the same type.
        switch (getItemViewType(position)) {
            case RIGHT_NOW:
                ((RightNowModuleViewHolder) holder).updateContents(rightNowModule.getModuleData());
                break;
            case PLUS_THREE:
                ((PlusThreeModuleViewHolder) holder).updateContents(plusThreeFacade);
                break;
            case HOURLY:
                ((HourlyModuleViewHolder) holder).updateContents(hourlyModule.getModuleData(), hourlyModule.getMaxHoursToShow());
                break;
            case ONE_DAY:
                ((OneDayModuleViewHolder) holder).updateContents(oneDayModule.getModuleData());
                break;
            case MAP:
                ((MapModuleViewHolder) holder).updateContents(mapModule.getModuleData());
                break;
            default:
                ((CtaModuleViewHolder) holder).updateContents(ctaModule.getModuleData());
                break;
        }
    }
}
