/*
 * Checks ColorUtils: lerpColor blends each RGB channel and always gives alpha 0xFF, setAlpha
 * replaces only the top byte, and lightenColor and darkenColor move toward white and black.
 */
package com.weather.alps.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorUtilsTest {

    @Test
    public void lerpColorBlendsEachChannelAndIsOpaque() {
        // Halfway between 0x00 and 0xFF is 127.5, read back as 0x7F in every channel, and the
        // transparent inputs still give an opaque result.
        assertEquals(0xFF7F7F7F, ColorUtils.lerpColor(0x00000000, 0x00FFFFFF, 0.5f));
        // Fraction 0 keeps the first color's channels, but alpha 0x80 becomes 0xFF.
        assertEquals(0xFF102030, ColorUtils.lerpColor(0x80102030, 0xFFFFFFFF, 0f));
        assertEquals(0xFFFFFFFF, ColorUtils.lightenColor(0xFF123456, 1f));
    }

    @Test
    public void setAlphaReplacesOnlyTheAlphaAndDarkenHeadsToBlack() {
        assertEquals(0x99102030, ColorUtils.setAlpha(0xFF102030, 0x99));
        assertEquals(0x00FFFFFF, ColorUtils.setAlpha(0x80FFFFFF, 0));
        assertEquals(0xFF7F7F7F, ColorUtils.darkenColor(0xFFFFFFFF, 0.5f));
    }
}
