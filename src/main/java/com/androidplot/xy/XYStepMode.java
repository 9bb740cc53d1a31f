package com.androidplot.xy;

/**
 * Various options for orienting grid lines and labels with domain/range boundaries.
 */
public final class XYStepMode {
    /**
     * Construction of instances of this type is not permitted.
     */
    protected XYStepMode() {

    }

    /**
     * The domain or range boundary will be subdivided into N partitions, where N is
     * the configured step value.
     * Any number of grid lines or labels can thus be drawn, but have no particular
     * correspondence with domain/range values.
     */
    public final static int SUBDIVIDE = 0x1;
    /**
     * Grid lines or labels will be oriented such that their corresponding values are
     * always a multiple of the configured step value.
     */
    public final static int INCREMENT_BY_VAL = 0x2;
    /**
     * Grid lines or labels will be oriented such that the pixel distance between them
     * will be set by the configured step value.
     */
    public final static int INCREMENT_BY_PIXELS = 0x3;
}
