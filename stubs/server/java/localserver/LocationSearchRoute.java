package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Route of the local stand-in server ({@link LocalServer}). The location search: {@code GET /v3/location/search?query=...}. Answers
 * {@code {"locations":[...]}} with the places of {@code <data>/locations.json} whose display name
 * contains the query, ignoring case.
 */
final class LocationSearchRoute implements HttpHandler {

    private final File dataDir;

    LocationSearchRoute(final File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final String query = LocalServer.query(exchange).get("query");
        if (query == null || query.trim().isEmpty()) {
            LocalServer.send(exchange, 400, "application/json", "{\"error\":\"query is required\"}");
            return;
        }
        final String wanted = query.trim().toLowerCase(Locale.ROOT);
        final String places = new String(Files.readAllBytes(new File(dataDir, "locations.json").toPath()), StandardCharsets.UTF_8);
        final JsonArray matches = new JsonArray();
        for (final JsonElement place : JsonParser.parseString(places).getAsJsonArray()) {
            if (place.getAsJsonObject().get("displayName").getAsString().toLowerCase(Locale.ROOT).contains(wanted)) {
                matches.add(place);
            }
        }
        final JsonObject answer = new JsonObject();
        answer.add("locations", matches);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=300");
        LocalServer.send(exchange, 200, "application/json", answer.toString());
    }
}
