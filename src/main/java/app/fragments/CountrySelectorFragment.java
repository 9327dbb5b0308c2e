/*
 * Fetches the countries from the web service on a background thread, then fills a list on the main
 * thread with each country's name. A parallel list holds the matching codes, so a row's position
 * picks its code. If the fetch fails, the empty view shows an error instead of the loading text. A
 * pick either finishes at once, when the country is unchanged, or stores it and starts both
 * updaters.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.App;
import app.R;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The countries the web service offers, the current one checked. A pick of another country stores
 * it, starts the updaters on it and finishes the activity with RESULT_OK.
 */
public final class CountrySelectorFragment extends BaseFragment {

    private final Go go = App.newGo("CountrySelectorFragment");
    /**
     * Server codes by row position; it must stay the same length and order as the adapter, because
     * clicks index it by position.
     */
    private final List<String> codes = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final FrameLayout root = new FrameLayout(context);
        final ListView list = new ListView(context);
        final TextView textEmpty = new TextView(context);
        textEmpty.setGravity(Gravity.CENTER);
        textEmpty.setText(R.string.text__loading_countries);
        root.addView(list);
        root.addView(textEmpty);
        list.setEmptyView(textEmpty);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter);
        // A click can come only for rows that exist, and rows are added together with their codes,
        // so the index is always in range.
        list.setOnItemClickListener((parent, view, position, id) -> pick(codes.get(position)));

        final Context appContext = context.getApplicationContext();
        // The web service call runs off the main thread; only the result is handed back to the UI
        // thread.
        new Thread(() -> {
            JSONArray result = null;
            try {
                result = RadioWebService.getCountries(appContext);
            } catch (Throwable t) {
                go.e(t);
            }
            final JSONArray countries = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have left its activity while the request ran; its views are not
                // touched then.
                if (!isAdded()) return;
                // A failed fetch leaves the list empty, so the empty view shows this message in
                // place of the loading text.
                if (countries == null) {
                    textEmpty.setText(R.string.msg__unknown_error_try_again);
                    return;
                }
                final String current = AppSettings.getWebServiceCountryCode(appContext);
                // Both lists are cleared together so their positions keep matching.
                codes.clear();
                adapter.clear();
                for (int i = 0; i < countries.length(); i++) {
                    codes.add(countries.optJSONObject(i).optString("code"));
                    adapter.add(countries.optJSONObject(i).optString("name"));
                    // The comparison ignores case, so a stored "fr" checks the row whose code is
                    // "FR".
                    if (codes.get(i).equalsIgnoreCase(current)) list.setItemChecked(i, true);
                }
            });
        }).start();
        return root;
    }

    private void pick(@NonNull String code) {
        // Picking the country already stored changes nothing and only finishes the activity.
        if (code.equalsIgnoreCase(AppSettings.getWebServiceCountryCode(getContext()))) {
            finishActivity();
            return;
        }
        AppSettings.setWebServiceCountryCode(getContext(), code);
        // The tables still hold the old country, so the server is asked on any network.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext())
                .setAlwaysUpdateFromServer(true).setUpdateOnAllAvailableNetworks(true).start();
        // Podcasts are refetched for the new country too.
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(getContext()).start();
        // RESULT_OK tells the caller that the country changed.
        finishActivity(Activity.RESULT_OK, null);
    }
}
