/*
 * Fills a fixed row of tile slots from a PlusThreeFacade. The constructor binds one
 * PlusThreeTileViewHolder per slot. updateContents gets an ordered tile list from calculateTiles,
 * which asks PlusThreeTileFactory for each kind of tile, then shows those tiles in the first slots
 * and blanks the rest. The list never grows past maxTiles, which keeps the slot indexing in
 * bounds. The constructor and updateContents must both run on the main thread.
 */
package com.weather.alps.front.today.plusthree;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Preconditions;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.facade.PlusThreeFacade;
import com.weather.util.TwcPreconditions;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class PlusThreeModuleViewHolder extends RecyclerView.ViewHolder {
    private final PlusThreeTileViewHolder[] tileViewHolders;
    private final int maxTiles;

    public PlusThreeModuleViewHolder(final View rootView, final int maximumTiles) {
        super(Preconditions.checkNotNull(rootView));

        TwcPreconditions.checkOnMainThread();
        tileViewHolders = new PlusThreeTileViewHolder[maximumTiles];
        maxTiles = maximumTiles;
        final Resources resources = rootView.getResources();
        for (int tileIndex = 0; tileIndex < maxTiles; tileIndex++) {
            // The layout needs slot views with ids tile1 through tileN, for example tile1 to tile3
            // when maximumTiles is 3. A slot that is not found reaches PlusThreeTileViewHolder as
            // null and fails its not-null check.
            final View plusThreeTile = rootView.findViewById(resources.getIdentifier(
                    "tile" + (tileIndex + 1), "id",
                    rootView.getContext().getPackageName()));
            tileViewHolders[tileIndex] = new PlusThreeTileViewHolder(plusThreeTile);
        }
    }

    public void updateContents(@Nullable final PlusThreeFacade plusThreeFacade) {
        LogUtils.v("PlusThreeModuleVH", LoggingMetaTags.TWC_UI, "updateContents: plusThreeFacade=%s", plusThreeFacade);
        TwcPreconditions.checkOnMainThread();
        // A null facade yields no tiles, so every slot is cleared.
        List<PlusThreeTile> plusThreeTiles = (plusThreeFacade == null) ?
                Collections.<PlusThreeTile>emptyList() :
                calculateTiles(plusThreeFacade.getCurrentData(), plusThreeFacade.getDailyData(), plusThreeFacade.getHourlyData());

        int index = 0;
        for (final PlusThreeTile plusThreeTile : plusThreeTiles) {
            // Only the first tile hides its top divider, so dividers appear between tiles.
            tileViewHolders[index].setTile(plusThreeTile, index > 0);
            index++;
        }
        // Leftover slots are cleared so tiles from an earlier update do not remain.
        while (index < maxTiles) {
            tileViewHolders[index].setTile(null, false);
            index++;
        }
    }

    /**
     * Tries each tile kind in a fixed priority order while fewer than maxTiles are present.
     * currentData is dereferenced and must be non-null. Null daily or hourly data just yields no
     * tile at the steps that use it. Example with maxTiles 3: there is no storm tile, a rain tile
     * comes from hourly data, and no feels-like tile is made for a 2 degree gap. Then sunset and
     * tomorrow tiles fill the list, so the forced feels-like step is skipped.
     */
    private List<PlusThreeTile> calculateTiles(final CurrentWeatherFacade currentData,
                                               final DailyWeatherFacade dailyData,
                                               final HourlyWeatherFacade hourlyData) {
        final List<PlusThreeTile> plusThreeTiles = new ArrayList<>();
        final PlusThreeTileFactory plusThreeTileFactory = new PlusThreeTileFactory(AbstractTwcApplication.getAppContext().getResources());
        boolean hasAddedSevereThunderStormTile = false;
        boolean hasAddedNoSignificantChangeTile = false;
        boolean hasAddedFeelsLikeTile = false;
        if (plusThreeTiles.size() < maxTiles) {
            // When the medium-and-high attempt succeeds, both flags block the stricter retry and
            // the today or tonight summary.
            PlusThreeTile tile = plusThreeTileFactory.getSevereThunderStormTile(dailyData, currentData.getSavedLocation(), true);
            if (addTile(plusThreeTiles, tile)) {
                hasAddedSevereThunderStormTile = true;
                hasAddedNoSignificantChangeTile = true;
            }
        }
        if (plusThreeTiles.size() < maxTiles) {
            PlusThreeTile signChangeTileFromHourlyData = plusThreeTileFactory.getSignificantChangeTileFromHourlyData(currentData.getSavedLocation(), hourlyData);
            if (addTile(plusThreeTiles, signChangeTileFromHourlyData)) {
                hasAddedNoSignificantChangeTile = true;
            }
        }
        // This high-only retry can succeed after the first attempt failed.
        // SevereWeatherStormTileFactory stops at the first in-range day even when it then rejects
        // that day.
        if (plusThreeTiles.size() < maxTiles && !hasAddedSevereThunderStormTile) {
            addTile(plusThreeTiles, plusThreeTileFactory.getSevereThunderStormTile(dailyData, currentData.getSavedLocation(), false));
        }
        if (plusThreeTiles.size() < maxTiles && !hasAddedNoSignificantChangeTile) {
            PlusThreeTile plusThreeTile = plusThreeTileFactory.getNoSignificantChangeTile(hourlyData, currentData);
            addTile(plusThreeTiles, plusThreeTile);
        }
        if (plusThreeTiles.size() < maxTiles) {
            hasAddedFeelsLikeTile = addTile(plusThreeTiles, plusThreeTileFactory.getFeelsLikeTile(currentData, false));
        }
        if (plusThreeTiles.size() < maxTiles) {
            addTile(plusThreeTiles, plusThreeTileFactory.getSunriseSunsetTile(currentData, dailyData));
        }
        if (plusThreeTiles.size() < maxTiles) {
            addTile(plusThreeTiles, plusThreeTileFactory.getTomorrowForecastTile(dailyData, currentData.getSavedLocation(), hourlyData));
        }
        // The feels-like tile is forced only if the unforced attempt gave none and a slot is left.
        // It is still absent when either temperature is null.
        if (!hasAddedFeelsLikeTile && plusThreeTiles.size() < maxTiles) {
            final PlusThreeTile plusThreeTile = plusThreeTileFactory.getFeelsLikeTile(currentData, true);
            addTile(plusThreeTiles, plusThreeTile);
        }
        return plusThreeTiles;
    }

    private boolean addTile(Collection<PlusThreeTile> tiles, @Nullable PlusThreeTile tile) {
        if (tile != null) {
            tiles.add(tile);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + " : " + "PlusThreeModuleViewHolder{" +
                "tileViewHolders=" + Arrays.toString(tileViewHolders) +
                ", maxTiles=" + maxTiles +
                '}';
    }
}
