// Stand-in for the RSS news library's updater service: downloads the news feed of the app's
// country from the radio web service into the app's files (rss-news.xml), then sends the given
// pending intent.
package dlessa.android.rssnews.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.services.RadioWebService;
import app.utils.AppSettings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class RssNewsUpdaterService extends Service {

    private static final String EXTRA_POST_PENDING_INTENT = RssNewsUpdaterService.class.getName() + ".POST_PENDING_INTENT";

    public static final class IntentBuilder {

        private final Context context;
        private final Intent intent;

        public static IntentBuilder newUpdater(Context context, PendingIntent postPendingIntent) {
            return new IntentBuilder(context, postPendingIntent);
        }

        private IntentBuilder(Context context, PendingIntent postPendingIntent) {
            this.context = context;
            intent = new Intent(context, RssNewsUpdaterService.class)
                    .putExtra(EXTRA_POST_PENDING_INTENT, postPendingIntent);
        }

        public void start() {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RadioWebService.Server server = RadioWebService.ServerFactory.getServer(RssNewsUpdaterService.this);
                    String url = server.newUriBuilder(server.getUriPathForNews())
                            .appendQueryParameter(RadioWebService.PARAM_COUNTRY,
                                    AppSettings.getWebServiceCountryCode(RssNewsUpdaterService.this))
                            .build().toString();
                    HttpURLConnection conn = RadioWebService.setupConnection(server,
                            (HttpURLConnection) new URL(url).openConnection());
                    try (InputStream in = conn.getInputStream()) {
                        Files.copy(in, new File(getFilesDir(), "rss-news.xml").toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        conn.disconnect();
                    }
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_POST_PENDING_INTENT)).send();
                } catch (Exception e) {
                    Log.e("RssNewsUpdaterService", String.valueOf(e), e);
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
