package bratania.android.net;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Permissions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A big collection of networking tools.
 * 
 */
public final class Networks
{

    public static final String SCHEME_HTTP = "http", SCHEME_HTTPS = "https";

    public static final int DEFAULT_HTTP_PORT = 80;

    public static final int DEFAULT_HTTPS_PORT = 443;

    public static final String METHOD_GET = "GET", METHOD_POST = "POST", METHOD_PUT = "PUT",
            METHOD_DELETE = "DELETE", METHOD_HEAD = "HEAD", METHOD_OPTIONS = "OPTIONS",
            METHOD_TRACE = "TRACE";

    public static final int IO_BUFFER_SIZE = 8192;

    /**
     * In milliseconds: 30 * 1000 = 30 seconds.
     */
    public static final int NETWORK_IO_TIMEOUT = 30 * 1000;

    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_LAST_MODIFIED_DATE_FORMAT_PATTERN = "E, d MMM yyyy HH:mm:ss z";

    private static final Uri DUMMY_URI = Uri.parse("content://");

    /**
     * Indicates whether any network connection is available (at least 1 network
     * connection). You need to have {@code ACCESS_NETWORK_STATE} permission to
     * call this method.
     * <p>
     * <b>Note:</b> if you want to check if a network connection is
     * <em>connected</em>, make sure a Wi-Fi is turn off. Otherwise, you may
     * have no real connection when Wi-Fi is connected.
     * </p>
     * 
     * @param context
     *            current context. Cannot be {@code null}.
     * @return {@code true} if at least 1 network connection is available,
     *         {@code false} otherwise.
     */
    @Permissions(names = Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isNetworkAvailable(@NonNull Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the per-network query is used, and older releases fall back to
        // getAllNetworkInfo().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            /**
             * Use {@link ConnectivityManager#getAllNetworks()}.
             */
            Network[] networks = cm.getAllNetworks();
            if (networks != null)
                for (Network network : networks)
                {
                    NetworkInfo info = cm.getNetworkInfo(network);
                    // Requires both available and connected, so a network that exists but is still
                    // connecting does not count.
                    if (info != null && info.isAvailable() && info.isConnected())
                        return true;
                }
        }
        else
        {
            NetworkInfo[] allInfo = cm.getAllNetworkInfo();
            if (allInfo != null)
                for (NetworkInfo info : allInfo)
                    if (info.isAvailable() && info.isConnected())
                        return true;
        }
        // Also reached when the platform reports no networks at all.
        return false;
    }

    /**
     * Convenience method to check if Wi-Fi is turned on. You need to have
     * {@code ACCESS_WIFI_STATE} permission to call this method.
     * 
     * @param context
     *            current context. Cannot be {@code null}.
     * @return {@code true} if Wi-Fi is turned on.
     */
    @Permissions(names = Manifest.permission.ACCESS_WIFI_STATE)
    public static boolean isWifiEnabled(@NonNull Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports only whether the Wi-Fi radio is on, not whether it is connected.
        return wm.isWifiEnabled();
    }

    /**
     * <p>
     * Opens a new HTTP connection with default timeout values for connect and
     * read. Inputs are not set, outputs are not set either.
     * </p>
     * <p>
     * You need to have {@code INTERNET} permission in order to call this
     * method.
     * </p>
     * <p>
     * Note that this method calls {@link URL#openConnection()}, hence do not
     * call it multiple times with the same {@code url}.
     * </p>
     * 
     * @param url
     *            the URL to get its content. Cannot be {@code null}.
     * @return the connection. Will not be {@code null}.
     * @throws IOException
     *             as {@code URL#openConnection} throws { @link IOException}.
     */
    @NonNull
    public static HttpURLConnection openHttpConnection(@NonNull String url) throws IOException
    {
        // The cast throws ClassCastException for URLs whose scheme does not give an
        // HttpURLConnection, such as file. Nothing is connected yet, so headers and method can
        // still be set.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout applies separately, in milliseconds. A slow server can take about 30 s to
        // connect and then 30 s per blocked read.
        urlConnection.setConnectTimeout(NETWORK_IO_TIMEOUT);
        urlConnection.setReadTimeout(NETWORK_IO_TIMEOUT);
        return urlConnection;
    }

    /**
     * Builds HTTP parameters, using {@link Uri.Builder}. Note that the returned
     * array will <strong>NOT</strong> contain '<code>?</code>' character. But
     * you can easily add it by yourself.
     * <p>
     * Note that the returned array will not be {@code null}. If inputs are
     * invalid, an empty array is returned.
     * </p>
     * 
     * @param keys
     *            parameter keys.
     * @param values
     *            parameter values.
     * @return the bytes array. Will not be {@code null}.
     */
    @NonNull
    public static byte[] buildHttpParams(@NonNull String[] keys, @NonNull Object[] values)
    {
        // Null arrays and arrays of different lengths are rejected silently with an empty result,
        // not an exception.
        if (keys == null || values == null || keys.length != values.length)
            return new byte[0];
        // The dummy URI only carries the builder. Its scheme and authority are discarded, since
        // only the encoded query is read back.
        Uri.Builder builder = DUMMY_URI.buildUpon();
        {
            // Pairs keys and values by index. A null element in values throws NullPointerException
            // here. For example, keys {"a", "b c"} and values {1, "x&y"} give "a=1&b%20c=x%26y".
            for (int i = 0; i < keys.length; i++)
                builder.appendQueryParameter(keys[i], values[i].toString());
        }
        // No parameters means no query at all
        String query = builder.build().getEncodedQuery();
        // The encoded query holds only ASCII characters, so the platform default charset of
        // getBytes() yields the same bytes on common platforms.
        return query != null ? query.getBytes() : new byte[0];
    }

    /** Utility class. */
    private Networks()
    {
    }

}/* END CLASS */
