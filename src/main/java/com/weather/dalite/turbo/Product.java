/*
 * Thirteen product constants; V2Turbo groups subsets of them into its two EnumSet constants.
 */
package com.weather.dalite.turbo;

public enum Product {
    vt1alerts,
    vt1observation,
    vt1dailyForecast,
    vt1dayPart,
    vt1hourlyForecast,
    vt1fifteenminute,
    vt1nowcast,
    vt1precipitation,
    vt1wwir,
    vt1adtargeting,
    vt1lightning,
    vt1backgroundImages
}
