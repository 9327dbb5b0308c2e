/*
 * Robolectric tests of the drawer's audio effects, podcasts and contact screens, run through Host
 * against the stub server and the real player service. The PresetEqualizer shadow gives the
 * equalizer three presets and records in static fields which preset was applied and on which
 * equalizer, so a test can check that a pick in the list reached it. Each test launches into
 * Tirana so channels are fetched, and the @After step pauses the player so playback does not run
 * on into the next test.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;

import static app.Host.click;
import static app.Host.launchInTirana;
import static app.Host.open;
import static app.Host.playerState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio effects, podcasts and "Contact us" from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExtrasTest.PresetEqualizer.class)
public class ExtrasTest {

    /** An equalizer with three presets (Robolectric's has none). */
    @Implements(Equalizer.class)
    public static class PresetEqualizer extends ShadowEqualizer {
        /**
         * A preset's number is its index here; getPresetName indexes this array directly.
         */
        static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
        /**
         * Static, because the test cannot reach the shadow instance; the test resets it before
         * opening the screen.
         */
        static short current;
        /**
         * The equalizer that usePreset ran on last, so the test can check it is enabled.
         */
        static Equalizer used;
        /**
         * Robolectric injects the equalizer this shadow stands in for.
         */
        @RealObject
        Equalizer real;

        @Implementation
        protected short getNumberOfPresets() {
            return (short) PRESETS.length;
        }

        @Implementation
        protected String getPresetName(short preset) {
            return PRESETS[preset];
        }

        @Implementation
        protected void usePreset(short preset) {
            current = preset;
            used = real;
        }

        @Implementation
        protected short getCurrentPreset() {
            return current;
        }
    }

    @After
    public void stopPlayback() throws Exception {
        Host.pause();
    }

    @Test
    public void audioEffectsListsPresetsAndAppliesPick() throws Exception {
        MainActivity a = launchInTirana();
        Host.play("PLAY_RADIO_CHANNEL", 101);
        // Starting from 0 makes row 0 the checked one, whatever an earlier test left in the static
        // field.
        PresetEqualizer.current = 0;
        Activity e = open(a, R.id.action__audio_effects).get();
        ListView list = Host.find(e.getWindow().getDecorView(), ListView.class);
        // The first three visible texts are the preset names, upper-cased by Host.texts.
        assertEquals(Arrays.asList("NORMAL", "ROCK", "JAZZ"), Host.texts(e).subList(0, 3));
        assertEquals(0, list.getCheckedItemPosition());
        // Position 1 picks "Rock"; no view is needed for the click.
        list.performItemClick(null, 1, 1);
        assertEquals(1, PresetEqualizer.current);
        assertTrue(PresetEqualizer.used.getEnabled());
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void podcastsOpenEpisodesBackAndPlay() throws Exception {
        // open picks the drawer item and builds the screen it starts; settle then waits for the
        // podcast fetch.
        Activity p = open(launchInTirana(), R.id.action__podcasts).get();
        Host.settle(10000);
        assertTrue(Host.texts(p).containsAll(Arrays.asList("ALBANIAN HISTORY", "MORNING TALK")));
        click(p.getWindow().getDecorView(), "Albanian History");
        Host.settle(3000);
        assertTrue(Host.texts(p).contains("THE ILLYRIANS"));
        // Opening a podcast replaces the podcast list with its episodes.
        assertFalse(Host.texts(p).contains("MORNING TALK"));
        p.onBackPressed();
        Host.settle(3000);
        // Back returns to the podcast list instead of finishing the screen.
        assertFalse(p.isFinishing());
        assertTrue(Host.texts(p).contains("MORNING TALK"));
        click(p.getWindow().getDecorView(), "Albanian History");
        Host.settle(3000);
        click(p.getWindow().getDecorView(), "The Illyrians");
        Host.settle(5000);
        // Tapping the episode plays it: the player's state holds episode id 1001.
        assertEquals(1001, playerState().getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID));
        List<ImageView> marks = Host.collect(p.getWindow().getDecorView(), ImageView.class, new ArrayList<>());
        // Only the playing marks count; exactly one row shows one, and it is the episode's row.
        marks.removeIf(m -> m.getId() != R.id.image__playing);
        assertEquals(1, marks.size());
        assertEquals("The Illyrians", ((TextView) ((View) marks.get(0).getParent()).findViewById(R.id.text__title)).getText());
    }

    @Test
    public void contactUsStartsMailToSupport() throws Exception {
        MainActivity a = launchInTirana();
        Host.drawer(a, R.id.action__contact_email);
        Intent i = shadowOf(a).getNextStartedActivity();
        // If the app wraps its mail intent in a chooser, the wrapped intent is checked instead.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:", i.getDataString());
        assertArrayEquals(new String[]{"support@localhost"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
