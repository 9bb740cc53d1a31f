package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Route of the local stand-in server ({@link LocalServer}). The privacy config: {@code GET /cms/v4/privacy/{lang_COUNTRY}/{appId}/{setId}}. Answers
 * {@code {"purposes":[...]}}: the purposes of the set {@code appId/setId} of {@code <data>/privacy.json}
 * in the asked locale (those of {@code en_US} where it has none). The client is placed in the locale's
 * country, sent as {@code TWC-Geoip-Country}; {@code TWC-Privacy} is {@code gdpr} for the countries the
 * file lists under {@code gdprCountries}, {@code exempt} for the others. An unknown set: 404.
 */
final class PrivacyConfigRoute implements HttpHandler {

    private final File dataDir;

    PrivacyConfigRoute(final File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final String[] parts = exchange.getRequestURI().getPath().substring("/cms/v4/privacy/".length()).split("/");
        final JsonObject data = JsonParser.parseString(Files.readString(new File(dataDir, "privacy.json").toPath())).getAsJsonObject();
        final JsonArray set = parts.length == 3 ? data.getAsJsonObject("sets").getAsJsonArray(parts[1] + "/" + parts[2]) : null;
        if (set == null) {
            LocalServer.send(exchange, 404, "application/json", "{\"error\":\"no such purpose set\"}");
            return;
        }
        JsonArray purposes = inLocale(set, parts[0]);
        if (purposes.isEmpty()) {
            purposes = inLocale(set, "en_US");
        }
        final String country = parts[0].substring(parts[0].indexOf('_') + 1);
        final boolean gdpr = data.getAsJsonArray("gdprCountries").contains(JsonParser.parseString('"' + country + '"'));
        final JsonObject answer = new JsonObject();
        answer.add("purposes", purposes);
        exchange.getResponseHeaders().set("TWC-Geoip-Country", country);
        exchange.getResponseHeaders().set("TWC-Privacy", gdpr ? "gdpr" : "exempt");
        LocalServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static JsonArray inLocale(final JsonArray set, final String locale) {
        final JsonArray found = new JsonArray();
        for (final JsonElement purpose : set) {
            if (locale.equals(purpose.getAsJsonObject().get("locale").getAsString())) {
                found.add(purpose);
            }
        }
        return found;
    }
}
