// Stand-in for the Discogs web API (api.discogs.com), which these machines cannot reach: a small HTTP
// server on this machine that answers GET /database/search?q=NAME and GET /artists/ID from its own data
// file of artists (artists.json beside this file), and serves each artist's image, a plain placeholder in
// the artist's colour, at /images/ID.png.
package discogs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

public class DiscogsServer {

    private final HttpServer server;
    private final JsonArray artists;

    /** Serves the artists of the data file on a free port of this machine. */
    public DiscogsServer(File data) throws IOException {
        try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            artists = new Gson().fromJson(reader, JsonArray.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's DiscogsService setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Only q is read: type, page and per_page are ignored, no token is checked and the
            // answer has no pagination object, while the Discogs database search asks for
            // authentication and pages its results.
            if (path.equals("/database/search")) {
                send(exchange, 200, "application/json", search(query(exchange, "q")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/artists/") && artist(path.substring(9)) != null) {
                send(exchange, 200, "application/json", details(artist(path.substring(9))).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && path.endsWith(".png") && artist(path.substring(8, path.length() - 4)) != null) {
                send(exchange, 200, "image/png", image(artist(path.substring(8, path.length() - 4))));
            } else {
                send(exchange, 404, "application/json", "{\"message\": \"The requested resource was not found.\"}".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** Artists whose name matches the query, best first: the whole name, then every word of the query. */
    private JsonObject search(String q) {
        String wanted = q.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        // Matching is plain: the first pass keeps names equal to the query and the second keeps
        // names containing each of its words, so "the band" finds "Band of the Year"; a blank
        // query gives no results.
        for (int pass = 0; pass < 2 && !wanted.isEmpty(); pass++) {
            for (int i = 0; i < artists.size(); i++) {
                JsonObject artist = artists.get(i).getAsJsonObject();
                String name = artist.get("name").getAsString().toLowerCase(Locale.ROOT);
                boolean exact = name.equals(wanted);
                if (pass == 0 ? exact : !exact && containsWords(name, wanted)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("id", artist.get("id").getAsLong());
                    result.addProperty("type", "artist");
                    result.addProperty("title", artist.get("name").getAsString());
                    results.add(result);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    private static boolean containsWords(String name, String query) {
        for (String word : query.split("\\s+")) {
            if (!name.contains(word)) return false;
        }
        return true;
    }

    private JsonObject artist(String id) {
        for (int i = 0; i < artists.size(); i++) {
            JsonObject artist = artists.get(i).getAsJsonObject();
            if (artist.get("id").getAsString().equals(id)) return artist;
        }
        return null;
    }

    /**
     * Only id, name, profile and one primary image are given, fewer fields than a Discogs artist
     * carries.
     */
    private JsonObject details(JsonObject artist) {
        JsonObject image = new JsonObject();
        image.addProperty("type", "primary");
        image.addProperty("uri", baseUrl() + "/images/" + artist.get("id").getAsString() + ".png");
        JsonArray images = new JsonArray();
        images.add(image);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", artist.get("id").getAsLong());
        answer.addProperty("name", artist.get("name").getAsString());
        answer.addProperty("profile", artist.get("profile").getAsString());
        answer.add("images", images);
        return answer;
    }

    /** A 64 by 64 square in the artist's colour. */
    private static byte[] image(JsonObject artist) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(artist.get("color").getAsString()).getRGB();
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
