// Stand-in for the radio web service that app.services.RadioWebService talks to: a small HTTP
// server (JDK com.sun.net.httpserver) that answers every request from radio-data.json beside this
// file: countries, regions, channels, podcasts with episodes, ad settings (HTTP Basic auth), the
// privacy-policy page, an RSS news feed, generated PNG logos and endless (channel) or finite
// (episode) streams of audio bytes.
package app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The protocol (paths, parameters, JSON shapes) is the one documented in
 * {@code app.services.RadioWebService}. {@link #start(int)} is the whole API.
 */
public final class RadioWebServer {

    /** Bytes of one chunk of a stream: silent MPEG frames. */
    private static final byte[] AUDIO = new byte[4180];
    /** An episode is this many chunks long; a channel streams until the client leaves. */
    private static final int EPISODE_CHUNKS = 64;

    static {
        for (int i = 0; i < AUDIO.length; i += 418) {
            AUDIO[i] = (byte) 0xFF; AUDIO[i + 1] = (byte) 0xFB; AUDIO[i + 2] = (byte) 0x90; AUDIO[i + 3] = 0x64;
        }
    }

    private final JSONObject data;

    private RadioWebServer() throws Exception {
        try (InputStream in = RadioWebServer.class.getResourceAsStream("radio-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts a server on {@code localhost:port}; it serves until the process ends.
     */
    public static void start(int port) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new RadioWebServer()::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            final Map<String, String> q = new HashMap<>();
            final String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String p : rawQuery.split("&")) {
                final int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
            final String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            final JSONObject country = country(q.get("country"));
            switch (ex.getRequestURI().getPath()) {
                case "/api/countries": {
                    final JSONArray a = new JSONArray();
                    for (JSONObject c : list(data, "countries"))
                        a.put(new JSONObject().put("code", c.get("code")).put("name", c.get("name")));
                    json(ex, "countries", a);
                    return;
                }
                case "/api/regions": {
                    final JSONArray a = new JSONArray();
                    for (JSONObject r : list(country, "regions"))
                        a.put(new JSONObject().put("id", r.get("id")).put("name", r.get("name"))
                                .put("channel_count", r.getJSONArray("channels").length()));
                    json(ex, "regions", a);
                    return;
                }
                case "/api/channels": {
                    final JSONArray a = new JSONArray();
                    for (JSONObject r : list(country, "regions"))
                        if (r.get("id").toString().equals(q.get("region")))
                            for (JSONObject c : list(r, "channels"))
                                a.put(new JSONObject().put("id", c.get("id")).put("name", c.get("name"))
                                        .put("region_id", r.get("id"))
                                        .put("logo", base + "/logo?channel=" + c.get("id"))
                                        .put("stream", base + "/stream/channel?id=" + c.get("id")));
                    json(ex, "channels", a);
                    return;
                }
                case "/api/podcasts": {
                    final JSONArray a = new JSONArray();
                    for (JSONObject p : list(country, "podcasts")) {
                        final String logo = base + "/logo?podcast=" + p.get("id");
                        final JSONArray episodes = new JSONArray();
                        for (JSONObject e : list(p, "episodes"))
                            episodes.put(new JSONObject().put("id", e.get("id")).put("title", e.get("title"))
                                    .put("logo", logo).put("media", base + "/stream/episode?id=" + e.get("id")));
                        a.put(new JSONObject().put("id", p.get("id")).put("title", p.get("title"))
                                .put("logo", logo).put("episodes", episodes));
                    }
                    json(ex, "podcasts", a);
                    return;
                }
                case "/api/ads": {
                    final JSONObject auth = data.getJSONObject("auth");
                    if (!("Basic " + Base64.getEncoder().encodeToString((auth.getString("username") + ":"
                            + auth.getString("password")).getBytes(StandardCharsets.UTF_8)))
                            .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"radio\"");
                        send(ex, 401, "text/plain", "unauthorized".getBytes());
                        return;
                    }
                    send(ex, 200, "application/json", data.getJSONObject("ads").toString().getBytes());
                    return;
                }
                case "/privacy-policy":
                    send(ex, 200, "text/html; charset=utf-8",
                            data.getString("privacy_policy").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/news.rss": {
                    final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<rss version=\"2.0\"><channel><title>Radio news " + country.getString("name")
                            + "</title><link>" + base + "/</link><description>News</description>");
                    int i = 0;
                    for (JSONObject n : list(country, "news"))
                        sb.append("<item><title>").append(n.getString("title")).append("</title><link>")
                                .append(base).append("/news/").append(++i).append("</link><description>")
                                .append(n.getString("description")).append("</description></item>");
                    send(ex, 200, "application/rss+xml; charset=utf-8",
                            sb.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "/logo": {
                    final JSONObject item = find(q.containsKey("podcast") ? "podcasts" : "channels",
                            q.containsKey("podcast") ? q.get("podcast") : q.get("channel"));
                    final BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                    final int rgb = Integer.parseInt(item.getString("logo").substring(1), 16);
                    for (int x = 0; x < 48; x++)
                        for (int y = 0; y < 48; y++)
                            img.setRGB(x, y, x > 8 && x < 40 && y > 8 && y < 40 ? rgb : 0xFFFFFF);
                    final ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(img, "png", png);
                    send(ex, 200, "image/png", png.toByteArray());
                    return;
                }
                case "/stream/channel":
                case "/stream/episode": {
                    final boolean channel = ex.getRequestURI().getPath().endsWith("channel");
                    final JSONObject item = find(channel ? "channels" : "episodes", q.get("id"));
                    if (item.optBoolean("down")) {
                        send(ex, 503, "text/plain", "stream down".getBytes());
                        return;
                    }
                    ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    ex.sendResponseHeaders(200, channel ? 0 : (long) AUDIO.length * EPISODE_CHUNKS);
                    try (OutputStream os = ex.getResponseBody()) {
                        for (int i = 0; channel || i < EPISODE_CHUNKS; i++) {
                            os.write(AUDIO);
                            os.flush();
                            Thread.sleep(250);
                        }
                    }
                    return;
                }
                default:
                    throw new IllegalArgumentException();
            }
        } catch (InterruptedException | IOException e) {
            // the client left, or the server stops
        } catch (Exception e) {
            // unknown path, country, region or item
            send(ex, 404, "text/plain", ("not found: " + e).getBytes());
        } finally {
            ex.close();
        }
    }

    /** The country of the given code, or the default (first) one when the code is missing. */
    private JSONObject country(String code) throws Exception {
        for (JSONObject c : list(data, "countries"))
            if (code == null || c.getString("code").equalsIgnoreCase(code)) return c;
        throw new IllegalArgumentException("country " + code);
    }

    /** A channel, podcast or episode of any country by its id. */
    private JSONObject find(String kind, String id) throws Exception {
        for (JSONObject c : list(data, "countries"))
            for (JSONObject p : list(c, kind.equals("channels") ? "regions" : "podcasts")) {
                if (kind.equals("podcasts") && p.get("id").toString().equals(id)) return p;
                if (!kind.equals("podcasts"))
                    for (JSONObject item : list(p, kind)) if (item.get("id").toString().equals(id)) return item;
            }
        throw new IllegalArgumentException(kind + " " + id);
    }

    private static Iterable<JSONObject> list(JSONObject o, String key) throws Exception {
        final JSONArray a = o.getJSONArray(key);
        final java.util.List<JSONObject> result = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) result.add(a.getJSONObject(i));
        return result;
    }

    private static void json(HttpExchange ex, String key, JSONArray a) throws Exception {
        send(ex, 200, "application/json", new JSONObject().put(key, a).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
