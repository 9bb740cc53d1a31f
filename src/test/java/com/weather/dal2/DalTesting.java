package com.weather.dal2;

import com.sun.net.httpserver.HttpServer;
import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigManager;

import java.io.File;

import localserver.LocalServer;

/**
 * What the weather data tests share: the local server, with the data layer's turbo address pointed at it.
 */
public final class DalTesting {
    private DalTesting() {
    }

    /**
     * @return the local server, started on a free port, that the data layer now fetches turbo data from
     */
    public static HttpServer startTurboServer() throws Exception {
        final HttpServer server = LocalServer.start(0, new File("stubs/server/data"));
        final DalConfig config = new DalConfig.Parser().parse("{\"turboUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/v2/turbo/\"}");
        DalConfigManager.INSTANCE.setDalConfigProvider(() -> config);
        return server;
    }
}
