/*
 * Declares one call that starts a permission check, returning nothing.
 */
package com.weather.alps.search.providers;

public interface PermissionProvider {

    public void startPermissionCheck();

}
