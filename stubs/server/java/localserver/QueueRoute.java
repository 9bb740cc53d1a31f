package localserver;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Route of the local stand-in server ({@link LocalServer}). Message queues, kept in memory: {@code POST /queue/{name}} with the form
 * {@code Action=SendMessage&MessageBody=...} keeps the message and answers its id;
 * {@code GET /queue/{name}} answers the kept messages, oldest first, as a JSON array of strings.
 */
final class QueueRoute implements HttpHandler {

    private final Map<String, List<String>> queues = new HashMap<>();

    @Override
    public synchronized void handle(final HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/queue/".length());
        final List<String> messages = queues.computeIfAbsent(name, n -> new ArrayList<>());
        if (exchange.getRequestMethod().equals("GET")) {
            final JsonArray array = new JsonArray();
            messages.forEach(array::add);
            LocalServer.send(exchange, 200, "application/json", array.toString());
            return;
        }
        final Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (final String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (!"SendMessage".equals(form.get("Action")) || form.get("MessageBody") == null) {
            LocalServer.send(exchange, 400, "text/plain", "expected Action=SendMessage with a MessageBody");
            return;
        }
        messages.add(form.get("MessageBody"));
        LocalServer.send(exchange, 200, "text/plain", UUID.randomUUID().toString());
    }
}
