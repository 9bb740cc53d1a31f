package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Route of the local stand-in server ({@link LocalServer}). The app config: {@code GET /config/<name>} answers {@code <data>/config/<name>}, with each
 * {@code ${server}} in it replaced by this server's base ({@code http://127.0.0.1:PORT}), so the
 * config can point the app's other servers here. No such file: 404.
 */
final class ConfigRoute implements HttpHandler {

    private final File configDir;

    ConfigRoute(final File dataDir) {
        this.configDir = new File(dataDir, "config");
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        // only the last segment names the file, so a request cannot leave the folder
        final File file = new File(configDir, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            LocalServer.send(exchange, 404, "application/json", "{\"error\":\"no config " + file.getName() + "\"}");
            return;
        }
        final String server = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        final String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        LocalServer.send(exchange, 200, "application/json", config.replace("${server}", server));
    }
}
