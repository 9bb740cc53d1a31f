package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Route of the local stand-in server ({@link LocalServer}). A purpose's long description: {@code GET /cms/v4/purpose/{lang_COUNTRY}/{id}/longDescription}, the
 * page the privacy config's purposes link to. An HTML page with the title and {@code longDescription}
 * of the purpose of {@code <data>/privacy.json} with that record id and locale; none: 404.
 */
final class PurposePageRoute implements HttpHandler {

    private final File dataDir;

    PurposePageRoute(final File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final String[] parts = exchange.getRequestURI().getPath().substring("/cms/v4/purpose/".length()).split("/");
        final JsonObject sets = JsonParser.parseString(Files.readString(new File(dataDir, "privacy.json").toPath()))
                .getAsJsonObject().getAsJsonObject("sets");
        for (final Map.Entry<String, JsonElement> set : sets.entrySet()) {
            for (final JsonElement element : set.getValue().getAsJsonArray()) {
                final JsonObject purpose = element.getAsJsonObject();
                if (parts.length == 3 && "longDescription".equals(parts[2]) && parts[0].equals(purpose.get("locale").getAsString())
                        && parts[1].equals(purpose.get("id").getAsString())) {
                    LocalServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + purpose.get("title").getAsString()
                            + "</h1>" + purpose.get("longDescription").getAsString() + "</body></html>");
                    return;
                }
            }
        }
        LocalServer.send(exchange, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
    }
}
