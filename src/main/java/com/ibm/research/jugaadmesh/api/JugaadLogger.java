package com.ibm.research.jugaadmesh.api;

/**
 * Log sink the app hands to {@link JugaadMeshController#getInstance}; every mesh log line goes
 * through it.
 */
public interface JugaadLogger {

    /**
     * @param level   0 (most detail) to 4 (exceptions)
     * @param tag     the logging class
     * @param message the log text
     */
    void log(int level, String tag, String message);
}
