package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.App;
import app.R;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

import bratania.android.go.Go;
import bratania.android.underdogs.Nullable;

import java.util.Locale;

import org.json.JSONArray;

/**
 * A dialog that finds the country code when none is set: the SIM's country, else the network's,
 * else the locale's, the first one the web service offers (else the service's first country). It
 * stores the code, starts the updaters on it and dismisses itself. Nothing is stored when the
 * service cannot be reached.
 */
public final class CountryCodeGetterFragment extends BaseFragment {

    private final Go go = App.newGo("CountryCodeGetterFragment");

    public CountryCodeGetterFragment() {
        setMessage(R.string.text__loading_countries);
        setCancellable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            String code = null;
            try {
                final JSONArray countries = RadioWebService.getCountries(context);
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (countries.length() > 0) code = countries.getJSONObject(0).getString("code");
                search:
                for (String candidate : new String[]{tm.getSimCountryIso(), tm.getNetworkCountryIso(),
                        Locale.getDefault().getCountry()})
                    for (int i = 0; i < countries.length(); i++)
                        if (countries.getJSONObject(i).getString("code").equalsIgnoreCase(candidate)) {
                            code = countries.getJSONObject(i).getString("code");
                            break search;
                        }
            } catch (Throwable t) {
                go.e(t);
            }
            final String result = code;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    AppSettings.setWebServiceCountryCode(context, result);
                    RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context).start();
                    PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(context).start();
                }
                if (isAdded()) dismissAllowingStateLoss();
            });
        }).start();
    }
}
