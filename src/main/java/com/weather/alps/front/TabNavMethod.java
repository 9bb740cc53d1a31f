package com.weather.alps.front;

/**
 * How the user reached a front page tab: the tab the page opened on, a swipe of the pager, or a
 * click on the tab.
 */
public enum TabNavMethod {
    DEFAULT,
    SWIPE,
    CLICK
}
