package com.weather.alps.plot;

import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

import com.androidplot.util.DisplayDimensions;

public final class Gradients {
    public static void updateMainSeriesGradientPaint(final Paint fillPaint, final DisplayDimensions gridDimension) {
        // With no grid dimensions yet, the paint is left unchanged.
        if (gridDimension == null) return;
        fillPaint.setShader(getMainVerticalShader(gridDimension));
        // Full paint alpha, so only the shader's own alpha decides opacity.
        fillPaint.setAlpha(255);
    }

    // Fade domain grid lines into background (opaque at bottom, clear at top)
    static void updateDomainGridLineGradientPaint(final Paint fillPaint, final float domainLinePaintStrokeWidth,
                                                  final DisplayDimensions gridDimension, final float gradientHeightFactor) {

        if (gridDimension == null) return;

        final int[] horizontalColors = {0x00FFFFFF, 0x80FFFFFF};
        // Example: top 20 and bottom 320 give height 300, so the fade runs from y 100 to y 320.
        // verticalStart is measured from y 0, not from top.
        final float height = gridDimension.paddedRect.bottom - gridDimension.paddedRect.top;
        final float verticalStart = height / 3;
        final float verticalEnd = gridDimension.paddedRect.bottom;
        final Shader vertShader = new LinearGradient(0, verticalStart, 0, verticalEnd,
                horizontalColors, null, Shader.TileMode.CLAMP);

        // white on left, invisible, white on right
        final int white = 0xFFFFFFFF;
        final int black = 0;
        final int[] colors = {white, white, black, black, white, white};

        // - - ZONES  - -
        // 0: fully opaque white on left
        // 1: horizontal fadeout onto thunder icon
        // 2: fully transparent black
        // 3: horizontal fadein from icon
        // 4: horizontal fadein into current temp
        // 5: fully opaque white on right of current temp

        final float fade = .98f;    // 100% fades before boundary, so, shows the boundary color
        // Example: a gradientHeightFactor of 5 gives totalPerc 0.1 and stops 0, 0.098, 0.099,
        // 0.898, 0.899, 1. The stops only stay ascending while the factor is about 1.005 or more.
        final float totalPerc = 1.0f / (gradientHeightFactor * 2.0f);   // the widge size
        final float zone0 = fade * totalPerc;
        final float zone1 = (2.0f - fade) * totalPerc;
        final float stopsRaw[] = {0.0f, zone0, 0.99f * totalPerc, 1.0f - zone1, 1.0f - totalPerc * 1.01f, 1.0f};

        // The horizontal gradient spans factor times the grid width, and CLAMP repeats the end
        // colour beyond it. With width 200 and factor 5 it spans 1000 px, so inside the grid only
        // the left white band (0–98 px) and its fade show.
        final float widgeZoneWidth = gridDimension.paddedRect.width() * gradientHeightFactor;
        final Shader horizShader = new LinearGradient(0, 0, widgeZoneWidth, 0,
                colors, stopsRaw, Shader.TileMode.CLAMP);
        // With DST_OUT, the horizontal shader's alpha removes the vertical one: opaque white hides
        // the line, and transparent black leaves the vertical fade visible.
        final Shader c3 = new ComposeShader(vertShader, horizShader, PorterDuff.Mode.DST_OUT);

        fillPaint.setShader(c3);
        fillPaint.setStrokeWidth(domainLinePaintStrokeWidth);
    }

    // Gradient for unknown data before data in series
    static void updateUnknownBelowFillPaint(final Paint fillPaint, final DisplayDimensions gridDimension, final float unknownDataToGridRatio, final int unknownCount) {
        if (gridDimension == null) return;
        final Shader vertShader = getMainVerticalShader(gridDimension);

        final int black = 0;
        final int white = 0xFFFFFFFF;
        // solid, then fade out, repeated for each dash
        final int[] fadeColors = {white, white, black};

        final float zone0 = 1f;
        final float zone1 = zone0 - .2f;         // fade start
        final float stopsRaw[] = {0.0f, zone1, zone0};

        // total grad length == one dash
        final float fadeWidth = unknownDataToGridRatio * unknownCount;
        final Shader horizShader = new LinearGradient(0, 0, fadeWidth, 0,
                fadeColors, stopsRaw, Shader.TileMode.REPEAT);
        // Through DST_OUT, each period is hidden for its first 80% (0–48 px in the example) and
        // fades in over the last 20%.
        final Shader c3 = new ComposeShader(vertShader, horizShader, PorterDuff.Mode.DST_OUT);

        fillPaint.setShader(c3);
        fillPaint.setAlpha(255);
    }

    // Gradient for unknown data after data in series
    static void updateUnknownAboveFillPaint(final Paint fillPaint,
                                            final DisplayDimensions gridDimension,
                                            final float unknownDataToGridRatio,
                                            final int fadeChunk,
                                            final float polarity) {
        if (gridDimension == null) return;
        // Example: width 300, polarity 1, ratio 30 and fadeChunk 1 give spacing 60, start 240,
        // fadeLength 48 and stop 252. The fill shows before 240, fades out up to 252, and CLAMP
        // hides it from there on.
        final float width = gridDimension.paddedRect.width() * polarity;
        final Shader vertShader = getMainVerticalShader(gridDimension);

        final float fadeChunkSpacing = unknownDataToGridRatio * (fadeChunk + 1);
        final float widgeTransStart = width - fadeChunkSpacing;
        final float fadeLength = fadeChunkSpacing / 2.0f * 1.6f;
        final float widgeTransStop = width - fadeLength;
        final Shader horizShader = new LinearGradient(widgeTransStart, 0,
                widgeTransStop, 0, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP);
        final Shader c3 = new ComposeShader(vertShader, horizShader, PorterDuff.Mode.DST_OUT);

        fillPaint.setShader(c3);

        fillPaint.setAlpha(255);
    }

    // Gradient for opaque to transparent gradient paint for plot data series
    private static Shader getMainVerticalShader(final DisplayDimensions gridDimension) {

        final float startY = gridDimension.paddedRect.top;
        final float endY = gridDimension.paddedRect.bottom;

        // half opacity, fully transparent
        final int[] verticalColors = {0x80FFFFFF, 0x00FFFFFF};

        return new LinearGradient(0, startY, 0, endY,
                verticalColors[0], verticalColors[1],
                Shader.TileMode.CLAMP);
    }
}
