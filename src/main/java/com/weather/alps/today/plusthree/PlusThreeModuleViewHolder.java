/*
 * Drives a fixed row of "plus three" tiles inside a RecyclerView item. The constructor binds one
 * PlusThreeTileViewHolder per tile view, looked up by the resource names tile1 to tileN.
 * updateContents turns a PlusThreeFacade into an ordered list of PlusThreeTile values through
 * PlusThreeTileFactory, fills the holders front to back and blanks the rest. Both entry points
 * check that they run on the main thread, since they touch views.
 */
package com.weather.alps.today.plusthree;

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
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class PlusThreeModuleViewHolder extends RecyclerView.ViewHolder {
    private final PlusThreeTileViewHolder[] tileViewHolders;
    /**
     * Cap on how many tiles calculateTiles builds; it equals tileViewHolders.length, so the list
     * it returns always fits the holder array.
     */
    private final int maxTiles;

    public PlusThreeModuleViewHolder(View plusThreeView, int nrTiles) {
        super(Preconditions.checkNotNull(plusThreeView));
        TwcPreconditions.checkOnMainThread();

        this.tileViewHolders = new PlusThreeTileViewHolder[nrTiles];
        this.maxTiles = nrTiles;
        final Resources resources = plusThreeView.getResources();
        for (int i = 0; i < nrTiles; i++) {
            // Ids are resolved by name at runtime, so each of tile1 up to tileN must resolve to a
            // view inside plusThreeView, because the tile holder's constructor rejects a null
            // view.
            final View tileView = plusThreeView.findViewById(resources.getIdentifier("tile" + (i + 1), "id", plusThreeView.getContext().getPackageName()));
            tileViewHolders[i] = new PlusThreeTileViewHolder(tileView);
        }
    }

    /**
     * A null facade yields an empty list, so every tile is rendered blank.
     */
    public void updateContents(@Nullable PlusThreeFacade plusThreeFacade) {
        LogUtil.v("PlusThreeModuleVH", LoggingMetaTags.TWC_UI, "updateContents: plusThreeFacade=%s", plusThreeFacade);
        TwcPreconditions.checkOnMainThread();

        final List<PlusThreeTile> plusThreeTiles;
        if (plusThreeFacade == null) {
            plusThreeTiles = Collections.emptyList();
        } else {
            plusThreeTiles = calculateTiles(
                    plusThreeFacade.getCurrentData(),
                    plusThreeFacade.getDailyData(),
                    plusThreeFacade.getHourlyData()
            );
        }

        int tileIdx = 0;
        for (final PlusThreeTile tile : plusThreeTiles) {
            // Only tiles after the first get a top divider, so dividers separate neighbouring
            // tiles but never sit above the first one.
            tileViewHolders[tileIdx].setTile(tile, tileIdx > 0);
            tileIdx++;
        }

        // Holders past the computed list are cleared so that tiles from an earlier bind don't stay
        // on screen.
        final int nrTiles = tileViewHolders.length;
        while (tileIdx < nrTiles) {
            tileViewHolders[tileIdx].setTile(null, false);
            tileIdx++;
        }
    }

    /**
     * Builds tiles in priority order, trying each step only while the list is below maxTiles; a
     * null from the factory adds nothing. The order is 24-hour storm, significant change, 48-hour
     * storm, no significant change, feels-like that differs from actual, sunrise or sunset,
     * tomorrow, then feels-like even if equal. Example with maxTiles 3: no storm in either window,
     * a rain chance this afternoon, feels-like 1° off actual and sunset in 4 hours give the
     * significant change and sunset tiles, then tomorrow if available, else feels-like as a
     * filler.
     */
    private List<PlusThreeTile> calculateTiles(CurrentWeatherFacade currentData, DailyWeatherFacade dailyData, HourlyWeatherFacade hourlyData) {
        List<PlusThreeTile> tiles = new ArrayList<>();
        // currentData is dereferenced below without a null check, so callers must pass a non-null
        // one.
        final PlusThreeTileFactory tileFactory = new PlusThreeTileFactory(AbstractTwcApplication.getAppContext().getResources());

        boolean thunderstorm24HourTileWasAdded = false;
        boolean significantChangeWasAdded = false;

        if (tiles.size() < maxTiles) {
            // the 24 hr thunderstorm tile comes first
            PlusThreeTile tile24h = tileFactory.getSevereThunderStormTile(
                    dailyData,
                    currentData.getSavedLocation(),
                    true
            );
            if (addTile(tiles, tile24h)) {
                thunderstorm24HourTileWasAdded = true;
                // A storm tile counts as a significant change, which suppresses the
                // no-significant-change tile further down.
                significantChangeWasAdded = true; // we don't want "no significant change" tile to show if the "thunderstorm in 24 hr" is showing
            }
        }

        if (tiles.size() < maxTiles) {
            // "Significant Change" tiles are second priority
            PlusThreeTile tile = tileFactory.getSignificantChangeTileFromHourlyData(currentData.getSavedLocation(), hourlyData);
            if (addTile(tiles, tile)) {
                significantChangeWasAdded = true;
            }
        }

        // if the 24 hr thunderstorm tile wasn't added, try the 48 hr one here
        if (tiles.size() < maxTiles && !thunderstorm24HourTileWasAdded) {
            PlusThreeTile tile = tileFactory.getSevereThunderStormTile(
                    dailyData,
                    currentData.getSavedLocation(),
                    false
            );
            addTile(tiles, tile);
        }

        // The "No Significant Change" tile is only displayed when no significant change tile was added
        if (tiles.size() < maxTiles && !significantChangeWasAdded) {
            PlusThreeTile tile = tileFactory.getNoSignificantChangeTile(hourlyData, currentData);
            addTile(tiles, tile);
        }

        // Records whether the strict feels-like check passed, so the fallback at the end doesn't
        // add a second feels-like tile.
        boolean feelsLikewasAdded = false;

        if (tiles.size() < maxTiles) {
            PlusThreeTile tile = tileFactory.getFeelsLikeTile(currentData, false);
            feelsLikewasAdded = addTile(tiles, tile);
        }

        if (tiles.size() < maxTiles) {
            PlusThreeTile tile = tileFactory.getSunriseSunsetTile(currentData, dailyData);
            addTile(tiles, tile);
        }

        if (tiles.size() < maxTiles) {
            PlusThreeTile tile = tileFactory.getTomorrowForecastTile(dailyData, currentData.getSavedLocation(), hourlyData);
            addTile(tiles, tile);
        }

        // Filler step: when slots remain, feels-like is shown even when it equals the actual
        // temperature.
        if (!feelsLikewasAdded && tiles.size() < maxTiles) {
            PlusThreeTile tile = tileFactory.getFeelsLikeTile(currentData, true);
            addTile(tiles, tile);
        }

        return tiles;
    }

    /**
     * Returns whether the tile was added; null tiles are dropped, so the callers' flags flip only
     * for tiles that will actually show.
     */
    private boolean addTile(Collection<PlusThreeTile> tiles, PlusThreeTile tile) {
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
