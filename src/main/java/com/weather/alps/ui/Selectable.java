/*
 * Callbacks telling a component it has been selected or deselected.
 */
package com.weather.alps.ui;

public interface Selectable {
    void selected();
    void deSelected();
}
