/*
 * Holds fixed values used across the app: media-format, MIME, protocol and file-extension strings,
 * notification ids, a charset name and a store page address.
 */
package app.utils;

public final class Constants {

    public static final String MEDIA_FORMAT_HLS             = "HLS";
    public static final String MEDIA_FORMAT_PLS_MIME_TYPE   = "audio/x-scpls";

    public static final String PROTOCOL_MMS = "mms";

    public static final String FILE_EXT_PLS = "pls";

    /**
     * The three notification ids are distinct (1, 2, 3). On Android, posting with an id already in
     * use replaces that notification.
     */
    public static final int NOTIFICATION_ID_PLAYER = 1;

    public static final int NOTIFICATION_ID_CHANNEL_UPDATER = 2;

    public static final int NOTIFICATION_ID_PODCAST_UPDATER = 3;

    public static final String UTF8             = "UTF-8";
    public static final String MIME_TEXT_PLAIN  = "text/plain";

    public static final String URL_GOOGLE_PLAY_STORE_APP = "https://play.google.com/store/apps/details?id="
            + "com.example.streamer";

    private Constants() {}

}
