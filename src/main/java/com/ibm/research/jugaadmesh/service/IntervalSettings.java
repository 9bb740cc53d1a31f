/*
 * Plain holder of four mutable interval values, read and written directly.
 */
package com.ibm.research.jugaadmesh.service;

public final class IntervalSettings {
    public int shortestInterval;
    public int backoffInterval;
    public int longestInterval;
    public int wakeupInterval;
}
