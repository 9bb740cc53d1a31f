/*
 * Contract for recording alert keys and looking up when each was first added.
 */
package com.weather.alps.mesh;

public interface DuplicateChecker {
    String getKeyForDuplicateCheck(String key);
    long getOriginalTime(String key);
    void addKey(String key);
}
