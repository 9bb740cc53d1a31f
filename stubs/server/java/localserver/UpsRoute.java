package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Route of the local stand-in server ({@link LocalServer}). The DSX session and the UPS profile server, kept in memory:
 * <ul>
 * <li>{@code POST /session} (body: the DSX API key, not empty): a new session, in the {@code dsx} cookie.</li>
 * <li>{@code POST /ups/sso} (account JSON): logs the session in to an existing account, answering its
 * {@code userId}; 404 for an unknown account.</li>
 * <li>{@code POST /ups/p/} (account JSON): creates the account and its profile and logs in; 409 if it exists.</li>
 * <li>{@code GET /ups/p/}: the profile (userId, preferences, endpoints, services, consents);
 * {@code DELETE /ups/p/}: deletes it, logging out its sessions.</li>
 * <li>{@code PUT /ups/p/endpoint/{id}}, {@code PUT /ups/p/preferences}: the endpoint doc, the preferences.</li>
 * <li>{@code PUT /ups/p/service/[product/]{id}}, {@code DELETE /ups/p/service/{id}}: alert services.</li>
 * <li>{@code POST /ups/p/consent}: a new consent, answering its id as text; 409 when the profile already has
 * one for that purpose and endpoint. {@code PUT /ups/p/consent/{id}}: updates it; 404 if unknown.</li>
 * </ul>
 * Every /ups call needs the cookie of a logged-in session (401 otherwise, 400 for a body that is not
 * JSON); each 200 sends the cookie again.
 */
final class UpsRoute implements HttpHandler {

    private static final String COOKIE = "dsx";
    private static final long COOKIE_MAX_AGE = 365L * 24 * 3600;

    /** Session id to the account it is logged in to ("" before login). */
    private final Map<String, String> sessions = new HashMap<>();
    /** Account id to its profile. */
    private final Map<String, Profile> profiles = new HashMap<>();

    private static final class Profile {
        final String userId = UUID.randomUUID().toString();
        JsonElement preferences;
        final Map<String, JsonElement> endpoints = new LinkedHashMap<>();
        final Map<String, JsonElement> services = new LinkedHashMap<>();
        final Map<String, JsonObject> consents = new LinkedHashMap<>();
    }

    @Override
    public synchronized void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final String body = readBody(exchange);
        if (path.equals("/session") && method.equals("POST")) {
            if (body.trim().isEmpty()) {
                LocalServer.send(exchange, 401, "text/plain", "DSX API key required");
                return;
            }
            final String session = UUID.randomUUID().toString();
            sessions.put(session, "");
            sendOk(exchange, session, "text/plain", "");
            return;
        }
        final String session = session(exchange);
        if (session == null) {
            LocalServer.send(exchange, 401, "text/plain", "no session");
            return;
        }
        try {
            if (path.equals("/ups/sso") && method.equals("POST")) {
                final String accountId = account(body);
                final Profile profile = profiles.get(accountId);
                if (profile == null) {
                    LocalServer.send(exchange, 404, "text/plain", "no such account");
                    return;
                }
                sessions.put(session, accountId);
                sendOk(exchange, session, "application/json", userIdJson(profile));
                return;
            }
            if (path.equals("/ups/p/") && method.equals("POST")) {
                final String accountId = account(body);
                if (profiles.containsKey(accountId)) {
                    LocalServer.send(exchange, 409, "text/plain", "account exists");
                    return;
                }
                final Profile profile = new Profile();
                profiles.put(accountId, profile);
                sessions.put(session, accountId);
                sendOk(exchange, session, "application/json", userIdJson(profile));
                return;
            }
            final String accountId = sessions.get(session);
            final Profile profile = profiles.get(accountId);
            if (profile == null) {
                LocalServer.send(exchange, 401, "text/plain", "not logged in");
                return;
            }
            if (path.equals("/ups/p/") && method.equals("GET")) {
                sendOk(exchange, session, "application/json", profileJson(profile).toString());
            } else if (path.equals("/ups/p/") && method.equals("DELETE")) {
                profiles.remove(accountId);
                sessions.replaceAll((s, a) -> a.equals(accountId) ? "" : a);
                sendOk(exchange, session, "text/plain", "");
            } else if (path.startsWith("/ups/p/endpoint/") && method.equals("PUT")) {
                profile.endpoints.put(lastSegment(path), JsonParser.parseString(body));
                sendOk(exchange, session, "text/plain", "");
            } else if (path.equals("/ups/p/preferences") && method.equals("PUT")) {
                profile.preferences = JsonParser.parseString(body);
                sendOk(exchange, session, "text/plain", "");
            } else if (path.startsWith("/ups/p/service/") && method.equals("PUT")) {
                profile.services.put(lastSegment(path), JsonParser.parseString(body));
                sendOk(exchange, session, "text/plain", "");
            } else if (path.startsWith("/ups/p/service/") && method.equals("DELETE")) {
                if (profile.services.remove(lastSegment(path)) == null) {
                    LocalServer.send(exchange, 404, "text/plain", "no such service");
                } else {
                    sendOk(exchange, session, "text/plain", "");
                }
            } else if (path.equals("/ups/p/consent") && method.equals("POST")) {
                final JsonObject consent = JsonParser.parseString(body).getAsJsonObject();
                for (final JsonObject stored : profile.consents.values()) {
                    if (stored.get("purposeId").equals(consent.get("purposeId")) && stored.get("endpointId").equals(consent.get("endpointId"))) {
                        LocalServer.send(exchange, 409, "text/plain", "consent exists: " + stored.get("_id").getAsString());
                        return;
                    }
                }
                final String id = UUID.randomUUID().toString();
                consent.addProperty("_id", id);
                profile.consents.put(id, consent);
                sendOk(exchange, session, "text/plain", id);
            } else if (path.startsWith("/ups/p/consent/") && method.equals("PUT")) {
                final String id = lastSegment(path);
                if (!profile.consents.containsKey(id)) {
                    LocalServer.send(exchange, 404, "text/plain", "no such consent");
                    return;
                }
                final JsonObject consent = JsonParser.parseString(body).getAsJsonObject();
                consent.addProperty("_id", id);
                profile.consents.put(id, consent);
                sendOk(exchange, session, "text/plain", "");
            } else {
                LocalServer.send(exchange, 404, "text/plain", "no route " + method + " " + path);
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            LocalServer.send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    private static String readBody(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The known session named by the request's dsx cookie. The client may send back the whole
     * Set-Cookie value, attributes included: only the dsx pair counts.
     */
    private String session(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (final String pair : header.split(";")) {
                final String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(COOKIE) && sessions.containsKey(nameValue[1])) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private static String account(final String body) {
        return JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
    }

    private static String lastSegment(final String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String userIdJson(final Profile profile) {
        final JsonObject json = new JsonObject();
        json.addProperty("userId", profile.userId);
        return json.toString();
    }

    private static JsonObject profileJson(final Profile profile) {
        final JsonObject json = new JsonObject();
        json.addProperty("userId", profile.userId);
        json.add("preferences", profile.preferences);
        json.add("endpoints", docs(profile.endpoints));
        json.add("services", docs(profile.services));
        final JsonArray consents = new JsonArray();
        profile.consents.values().forEach(consents::add);
        json.add("consents", consents);
        return json;
    }

    private static JsonArray docs(final Map<String, JsonElement> docs) {
        final JsonArray array = new JsonArray();
        docs.forEach((id, doc) -> {
            final JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.add("doc", doc);
            array.add(item);
        });
        return array;
    }

    private static void sendOk(final HttpExchange exchange, final String session, final String contentType, final String body) throws IOException {
        exchange.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + session + "; Max-Age=" + COOKIE_MAX_AGE + "; Path=/");
        LocalServer.send(exchange, 200, contentType, body);
    }
}
