package com.weather.alps;

/**
 * Callbacks for gaining and losing selection.
 */
public interface Selectable {
    void selected();
    void deSelected();
}
