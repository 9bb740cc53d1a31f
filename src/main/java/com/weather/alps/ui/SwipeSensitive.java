/*
 * A single callback telling a component it has been swiped to.
 */
package com.weather.alps.ui;

public interface SwipeSensitive {
    void onSwipedTo();
}
