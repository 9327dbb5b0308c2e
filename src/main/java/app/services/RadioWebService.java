package app.services;

import android.content.Context;
import android.net.Uri;

import app.R;

import bratania.android.net.Networks;
import bratania.android.underdogs.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio web service: its protocol and the reads the updaters need.
 * <p>
 * Every answer is an HTTP GET on the server of {@link ServerFactory#getServer(Context)}; the API
 * paths answer a JSON object holding one array:
 * <ul>
 * <li>{@code /api/countries} → {@code {"countries": [{"code", "name"}]}}, the default country first;</li>
 * <li>{@code /api/regions?country=CC} → {@code {"regions": [{"id", "name", "channel_count"}]}};</li>
 * <li>{@code /api/channels?country=CC&region=ID} → {@code {"channels": [{"id", "name", "region_id",
 * "logo", "stream"}]}} (logo and stream are absolute URLs);</li>
 * <li>{@code /api/podcasts?country=CC} → {@code {"podcasts": [{"id", "title", "logo", "episodes":
 * [{"id", "title", "logo", "media"}]}]}};</li>
 * <li>{@code /api/ads} (HTTP Basic auth) → the ad settings object that JobService reads.</li>
 * </ul>
 * Ids are unique over all countries. Besides: {@code /privacy-policy} (an HTML page) and
 * {@code /news.rss?country=CC} (an RSS feed). A failed request answers an HTTP error code.
 */
public final class RadioWebService {

    public static final String PARAM_COUNTRY = "country";

    /**
     * Where the web service is and how to sign in.
     */
    public static final class Server {

        private final String scheme, host, username;
        private final int port;
        private final char[] password;

        private Server(@NonNull String scheme, @NonNull String host, int port,
                       @NonNull String username, @NonNull char[] password) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        public String getScheme() {
            return scheme;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        /**
         * The path of the ad settings; it needs {@link #getUsername()} and {@link #getPassword()}.
         */
        public String getUriPathForAds() {
            return "/api/ads";
        }

        /**
         * The path of the news feed (RSS), with {@link #PARAM_COUNTRY}.
         */
        public String getUriPathForNews() {
            return "/news.rss";
        }

        public String getUsername() {
            return username;
        }

        public char[] getPassword() {
            return password;
        }

        @NonNull
        public Uri getUrlOfPrivacyPolicies(@NonNull Context context) {
            return newUriBuilder("/privacy-policy").build();
        }

        /**
         * @return {@code scheme://host:port/path}.
         */
        @NonNull
        public Uri.Builder newUriBuilder(@NonNull String path) {
            return new Uri.Builder().scheme(scheme).encodedAuthority(host + ':' + port).encodedPath(path);
        }
    }

    public static final class ServerFactory {

        /**
         * The server named by the resources {@code web_service__*}.
         */
        @NonNull
        public static Server getServer(@NonNull Context context) {
            return new Server(context.getString(R.string.web_service__scheme),
                    context.getString(R.string.web_service__host),
                    context.getResources().getInteger(R.integer.web_service__port),
                    context.getString(R.string.web_service__username),
                    context.getString(R.string.web_service__password).toCharArray());
        }

        private ServerFactory() {}
    }

    /**
     * Sets a request to the server up: answers are always fresh, never from a cache.
     *
     * @return the given connection.
     */
    @NonNull
    public static HttpURLConnection setupConnection(@NonNull Server server,
                                                    @NonNull HttpURLConnection conn) {
        conn.setUseCaches(false);
        return conn;
    }

    @NonNull
    public static JSONArray getCountries(@NonNull Context context) throws IOException, JSONException {
        return get(context, "/api/countries", "countries");
    }

    @NonNull
    public static JSONArray getRegions(@NonNull Context context, @NonNull String countryCode)
            throws IOException, JSONException {
        return get(context, "/api/regions", "regions", PARAM_COUNTRY, countryCode);
    }

    @NonNull
    public static JSONArray getChannels(@NonNull Context context, @NonNull String countryCode,
                                        long regionId) throws IOException, JSONException {
        return get(context, "/api/channels", "channels", PARAM_COUNTRY, countryCode, "region",
                Long.toString(regionId));
    }

    /**
     * The podcasts, each with its episodes.
     */
    @NonNull
    public static JSONArray getPodcasts(@NonNull Context context, @NonNull String countryCode)
            throws IOException, JSONException {
        return get(context, "/api/podcasts", "podcasts", PARAM_COUNTRY, countryCode);
    }

    /**
     * GETs the path with the parameters (name, value, name, value...).
     *
     * @return the array under the key of the answer.
     * @throws IOException on a network failure or an HTTP error.
     */
    @NonNull
    private static JSONArray get(@NonNull Context context, @NonNull String path, @NonNull String key,
                                 @NonNull String... params) throws IOException, JSONException {
        final Server server = ServerFactory.getServer(context);
        final Uri.Builder uri = server.newUriBuilder(path);
        for (int i = 0; i < params.length; i += 2) uri.appendQueryParameter(params[i], params[i + 1]);
        final HttpURLConnection conn = setupConnection(server,
                Networks.openHttpConnection(uri.build().toString()));
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(uri + " => HTTP " + conn.getResponseCode());
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream is = conn.getInputStream();
            final byte[] buf = new byte[Networks.IO_BUFFER_SIZE];
            for (int read; (read = is.read(buf)) >= 0; ) bytes.write(buf, 0, read);
            return new JSONObject(bytes.toString("UTF-8")).getJSONArray(key);
        } finally {
            conn.disconnect();
        }
    }

    private RadioWebService() {}
}
