package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Route of the local stand-in server ({@link LocalServer}). The data-request portal: {@code GET /dsr-portal/{lang-tag}/dsr?data=<base64 JSON>}, the JSON the
 * app's data request carries (userId, appId, version, adId). A plain page naming the user and app it
 * was given, with the {@code forget-me-button} that asks to delete their data. No or bad data: 400.
 * The app sends the base64 unescaped, so a {@code +} in it arrives decoded as a space.
 */
final class DsrPortalRoute implements HttpHandler {

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final JsonObject request;
        try {
            request = JsonParser.parseString(new String(Base64.getDecoder().decode(LocalServer.query(exchange).get("data").replace(' ', '+')),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            LocalServer.send(exchange, 400, "text/html; charset=utf-8", "<html><body>Bad data request</body></html>");
            return;
        }
        LocalServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Your data</h1>"
                + "<p>User " + request.get("userId").getAsString() + " of " + request.get("appId").getAsString() + "</p>"
                + "<button id=\"forget-me-button\" onclick=\"document.body.innerHTML='Your data will be deleted.'\">"
                + "Delete my data</button></body></html>");
    }
}
