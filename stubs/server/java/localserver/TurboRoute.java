package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Pattern;

/**
 * Route of the local stand-in server ({@link LocalServer}). The weather aggregate: {@code GET /v2/turbo/{product;product...}?geocode=lat,lng&units=e|m|h...}.
 * Records come from {@code <data>/turbo/<lat>,<lng>.json} (two decimals, metric units). The answer
 * holds the requested products found there, converted to the asked units, with {@code id} echoing the
 * geocode. Dates are moved by whole days so that the observation falls on today.
 */
final class TurboRoute implements HttpHandler {

    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T.*");
    /** Metric to English, by field name; "h" (hybrid) converts only HYBRID, "e" all of them. */
    private static final Map<String, DoubleUnaryOperator> ENGLISH = new HashMap<>();
    private static final Set<String> HYBRID = Set.of("windSpeed", "gust", "visibility");

    static {
        final DoubleUnaryOperator fahrenheit = c -> c * 9 / 5 + 32;
        for (final String key : new String[] {"temperature", "dewPoint", "feelsLike", "temperatureMaxSince7am", "temperatureMax", "temperatureMin"}) {
            ENGLISH.put(key, fahrenheit);
        }
        ENGLISH.put("windSpeed", kmh -> kmh * 0.621371);
        ENGLISH.put("gust", kmh -> kmh * 0.621371);
        ENGLISH.put("visibility", km -> km * 0.621371);
        ENGLISH.put("precip24Hour", mm -> mm / 25.4);
        ENGLISH.put("precipAmt", mm -> mm / 25.4);
        ENGLISH.put("snowDepth", cm -> cm / 2.54);
        ENGLISH.put("altimeter", mb -> mb * 0.02953);
    }

    private final File dataDir;

    TurboRoute(final File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = LocalServer.query(exchange);
        final String geocode = query.get("geocode");
        final String units = query.getOrDefault("units", "m");
        if (geocode == null || !geocode.matches("-?[\\d.]+,-?[\\d.]+") || !units.matches("[emh]")) {
            LocalServer.send(exchange, 400, "application/json", "{\"error\":\"geocode and units e|m|h are required\"}");
            return;
        }
        final String[] latLng = geocode.split(",");
        final File file = new File(dataDir, String.format(Locale.US, "turbo/%.2f,%.2f.json",
                Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        if (!file.isFile()) {
            LocalServer.send(exchange, 404, "application/json", "{\"error\":\"no data for " + geocode + "\"}");
            return;
        }
        final JsonObject records = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonElement observed = records.has("vt1observation") ? records.getAsJsonObject("vt1observation").get("observationTime") : null;
        final long days = observed == null ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(observed.getAsString().substring(0, 10)), LocalDate.now());

        final JsonObject answer = new JsonObject();
        answer.addProperty("id", geocode);
        final String products = exchange.getRequestURI().getPath().substring("/v2/turbo/".length());
        for (final String product : products.split(";")) {
            for (final Entry<String, JsonElement> record : records.entrySet()) {
                if (record.getKey().equalsIgnoreCase(product)) {
                    answer.add(product, convert(record.getValue(), null, units, days));
                }
            }
        }
        exchange.getResponseHeaders().set("Cache-Control", "max-age=300");
        LocalServer.send(exchange, 200, "application/json", answer.toString());
    }

    /**
     * A copy of the element with numbers under a convertible key converted and ISO dates moved.
     */
    private static JsonElement convert(final JsonElement element, final String key, final String units, final long days) {
        if (element.isJsonObject()) {
            final JsonObject copy = new JsonObject();
            for (final Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                copy.add(member.getKey(), convert(member.getValue(), member.getKey(), units, days));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            final JsonArray copy = new JsonArray();
            for (final JsonElement item : element.getAsJsonArray()) {
                copy.add(convert(item, key, units, days));
            }
            return copy;
        }
        if (!element.isJsonPrimitive()) {
            return element;
        }
        final JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isString() && ISO_DATE.matcher(value.getAsString()).matches()) {
            final String date = value.getAsString();
            return new JsonPrimitive(LocalDate.parse(date.substring(0, 10)).plusDays(days) + date.substring(10));
        }
        final boolean converts = "e".equals(units) || ("h".equals(units) && HYBRID.contains(key));
        if (!value.isNumber() || !converts || !ENGLISH.containsKey(key)) {
            return value;
        }
        final double converted = ENGLISH.get(key).applyAsDouble(value.getAsDouble());
        // whole numbers stay whole (the parsers read some fields as integers)
        final boolean whole = !value.getAsString().contains(".");
        return new JsonPrimitive(BigDecimal.valueOf(converted).setScale(whole ? 0 : 2, RoundingMode.HALF_UP));
    }
}
