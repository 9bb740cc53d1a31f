package com.weather.alps.mesh;

import com.ibm.research.jugaadmesh.api.JugaadLogger;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Writes the mesh library's log lines to the app log under the mesh meta tag. The library's levels
 * run from 0 (most detail) to 4 (exceptions): verbose, debug, info, warning, error.
 */
final class MeshLogger implements JugaadLogger {

    @Override
    public void log(final int level, final String tag, final String message) {
        switch (level) {
            case 0:
                LogUtils.v(tag, LoggingMetaTags.TWC_MESH, message);
                break;
            case 1:
                LogUtils.d(tag, LoggingMetaTags.TWC_MESH, message);
                break;
            case 2:
                LogUtils.i(tag, LoggingMetaTags.TWC_MESH, message);
                break;
            case 3:
                LogUtils.w(tag, LoggingMetaTags.TWC_MESH, message);
                break;
            default:
                LogUtils.e(tag, LoggingMetaTags.TWC_MESH, message);
                break;
        }
    }
}
