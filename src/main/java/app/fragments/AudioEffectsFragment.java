/*
 * Binds to the player service and reads its audio session id. It then builds a list of that
 * session's equalizer presets, and clicking a row switches the equalizer to that preset. The
 * Equalizer and its session id are static, so every instance of this screen reuses one equalizer
 * while the session stays the same. The binding lasts from onCreate to onDestroy. The list appears
 * only if onCreateView has already run when the service connects.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.services.RadioChannelPlayerService;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.IWakeLockService;

/**
 * Lists the presets of an {@link Equalizer} on the player's audio session, the current one
 * checked; a pick applies it. The equalizer is kept for the session after this screen closes.
 */
public final class AudioEffectsFragment extends BaseFragment implements ServiceConnection {

    /**
     * Opens this screen in a {@link DialogWhenLargeActivity}.
     */
    public static void startActivity(@NonNull Context context) {
        // The screen is shown with an up button and the audio-effects title.
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class).setHomeAsUp()
                .setFragment(AudioEffectsFragment.class).setTitle(R.string.audio_effects).start();
    }

    /**
     * The equalizer of {@link #audioSessionId}; an effect lives only as long as its object.
     */
    private static Equalizer equalizer;
    /**
     * The session the static equalizer was made for; a different id causes it to be released and
     * rebuilt.
     */
    private static int audioSessionId;

    /**
     * Logs the failures caught in this class.
     */
    private final Go go = App.newGo("AudioEffectsFragment");
    private ListView listView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final TextView textEmpty = new TextView(context);
        textEmpty.setText(R.string.text__no_audio_effects);
        textEmpty.setGravity(Gravity.CENTER);
        listView = new ListView(context);
        // Single choice lets the list keep the applied preset checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Until an adapter with rows is set, for example when no audio session exists, the list
        // shows this text instead.
        listView.setEmptyView(textEmpty);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            try {
                // The row position is the preset index, because row i was filled from
                // getPresetName(i). If the equalizer is unavailable, the throw is logged and
                // nothing is applied.
                equalizer.usePreset((short) position);
                equalizer.setEnabled(true);
            } catch (Throwable t) {
                go.e(t);
            }
        });
        final FrameLayout root = new FrameLayout(context);
        root.addView(listView);
        // Added after the list so that, while visible, it is drawn on top of it.
        root.addView(textEmpty);
        return root;
    }

    @Override
    public void onDestroy() {
        // Matches the bindService call in onCreate.
        getContext().unbindService(this);
        super.onDestroy();
    }

    /**
     * Lists the presets once the player's audio session is known; none while nothing plays.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            final int sessionId = IWakeLockService.Stub.asInterface(service).getBundleValue("PLAYER_STATE")
                    .getInt(RadioChannelPlayerService.EXTRA_AUDIO_SESSION_ID);
            // An id of 0 means the player has no session yet, so the list stays empty. A null
            // listView means the view was not created yet.
            if (sessionId == 0 || listView == null) return;
            if (equalizer == null || audioSessionId != sessionId) {
                // The old effect is released before a new one is built for the other session.
                if (equalizer != null) equalizer.release();
                equalizer = null;
                // Priority 0 is used for the effect on this session.
                equalizer = new Equalizer(0, sessionId);
                audioSessionId = sessionId;
            }
            final String[] presets = new String[equalizer.getNumberOfPresets()];
            for (short i = 0; i < presets.length; i++) presets[i] = equalizer.getPresetName(i);
            listView.setAdapter(new ArrayAdapter<>(listView.getContext(),
                    android.R.layout.simple_list_item_single_choice, presets));
            // A negative current preset leaves no row checked.
            if (equalizer.getCurrentPreset() >= 0) listView.setItemChecked(equalizer.getCurrentPreset(), true);
        } catch (Throwable t) {
            go.e(t);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
