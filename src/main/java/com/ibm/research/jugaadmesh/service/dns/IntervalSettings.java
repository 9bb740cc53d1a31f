package com.ibm.research.jugaadmesh.service.dns;

/**
 * Structure for various wifi timing settings.
 */
public final class IntervalSettings {
  /** The interval between wakeups */
  public int wakeupInterval;
  
  /** The interval between clumps of actions */
  public int backoffInterval;

  /** Shortest subset delay */
  public int shortestInterval;

  /** Longest subset delay */
  public int longestInterval;
}
