package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Route of the local stand-in server ({@link LocalServer}). The static map: {@code GET /v2/staticmap?geocode=lat,lng&lod=zoom&product=radarFcst|tempFcst&w=400&h=300}.
 * Answers a plain PNG of the asked size (one colour per product; no map is drawn) and a
 * {@code Bounds} header "north,west,south,east": the edges of a Web Mercator image of that size,
 * at that zoom (256-pixel tiles), centred on the point.
 */
final class StaticMapRoute implements HttpHandler {

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = LocalServer.query(exchange);
        final double lat;
        final double lng;
        final int zoom;
        final int width;
        final int height;
        try {
            final String[] point = query.get("geocode").split(",");
            lat = Double.parseDouble(point[0]);
            lng = Double.parseDouble(point[1]);
            zoom = Integer.parseInt(query.getOrDefault("lod", "6"));
            width = Integer.parseInt(query.getOrDefault("w", "400"));
            height = Integer.parseInt(query.getOrDefault("h", "300"));
        } catch (RuntimeException e) {
            LocalServer.send(exchange, 400, "text/plain", "geocode=lat,lng is required; lod, w and h are numbers");
            return;
        }
        final double world = 256 * Math.pow(2, zoom);
        final double centreX = (lng + 180) / 360 * world;
        final double centreY = (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / Math.PI) / 2 * world;
        final String bounds = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f",
                latitude(centreY - height / 2.0, world), (centreX - width / 2.0) / world * 360 - 180,
                latitude(centreY + height / 2.0, world), (centreX + width / 2.0) / world * 360 - 180);

        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor("tempFcst".equals(query.get("product")) ? new Color(0xEF6C00) : new Color(0x2E7D32));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        exchange.getResponseHeaders().set("Bounds", bounds);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.getResponseHeaders().set("Cache-Control", "max-age=300");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * @return the latitude of a Web Mercator pixel row
     */
    private static double latitude(final double y, final double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
