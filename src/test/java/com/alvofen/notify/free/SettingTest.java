/*
 * Checks the setting screen under Robolectric: its controls store choices in the preferenze
 * preferences and show them again when reopened. It also checks the timed sequence of the
 * audio-test button, which turns Bluetooth SCO on, speaks a prompt, listens through
 * SpeechRecognizer and reads back what was heard. Time is moved on the main looper with wait(), so
 * each step is checked at a known delay after the click.
 */
package com.alvofen.notify.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppHarness {

    /**
     * Opens the screen and makes its speech engine ready by marking the default locale available
     * and calling the engine's init listener with SUCCESS.
     */
    private ActivityController<setting> open() {
        ActivityController<setting> screen = Robolectric.buildActivity(setting.class).setup();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return screen;
    }

    /**
     * Advances the main looper's clock by the given time, running the tasks that fall due.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * True once the latest recognizer has been handed an intent, that is, once listening has
     * started.
     */
    private static boolean listening() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return recognizer != null && shadowOf(recognizer).getLastRecognizerIntent() != null;
    }

    private static boolean checked(setting screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    @Test
    public void eachControlStoresItsChoiceAndTheScreenShowsItAgain() {
        setting screen = open().get();
        ((RadioButton) screen.findViewById(R.id.Music)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.tre)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.Buttona2dp)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.switch2)).setChecked(true);
        // The four checks are stored as uscitaaudio music, a2dp on and audiobtnormal true.
        assertEquals("music", flag("uscitaaudio"));
        assertEquals("on", flag("a2dp"));
        assertTrue(app.getSharedPreferences("preferenze", 0).getBoolean("audiobtnormal", false));

        setting again = open().get();
        // A fresh screen shows the stored choices with the other radio buttons unchecked; the
        // delay field shows 3 before any delay is typed.
        assertTrue(checked(again, R.id.Music) && checked(again, R.id.tre) && checked(again, R.id.Buttona2dp) && checked(again, R.id.switch2));
        assertFalse(checked(again, R.id.voicecall) || checked(again, R.id.due));
        assertEquals("3", ((EditText) again.findViewById(R.id.customdelay)).getText().toString());
        ((EditText) again.findViewById(R.id.customdelay)).setText("2500");
        assertEquals(2500, app.getSharedPreferences("preferenze", 0).getInt("delay", 0));
        ((EditText) again.findViewById(R.id.customdelay)).setText("99999999999");
        assertEquals(2500, app.getSharedPreferences("preferenze", 0).getInt("delay", 0));

        SMS.storemessage("Bob<<-<0|||-Bob<package>p###see you");
        // With music chosen, pop speaks on STREAM_MUSIC.
        openPop(new Intent(app, pop.class));
        assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void audioTestSpeaksListensOnceAndReadsBackOverBluetoothSco() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ActivityController<setting> controller = open();
        setting screen = controller.get();
        // The click turns SCO on at once; the prompt is spoken by 600 ms and listening starts by
        // 1700 ms.
        screen.findViewById(R.id.buttontestaudio).performClick();
        assertTrue(audio.isBluetoothScoOn());
        wait(600);
        assertEquals(screen.getString(R.string.audiotest), shadowOf(tts()).getLastSpokenText());
        assertFalse(listening());
        wait(1100);
        assertTrue(listening());

        Bundle heard = new Bundle();
        // Only the first candidate is read back between the two prompt strings; SCO goes off 1100
        // ms later, after two spoken texts in all.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("banana", "bandana")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        wait(1100);
        assertEquals(screen.getString(R.string.haipronunciato) + ", banana," + screen.getString(R.string.selaparola),
                shadowOf(tts()).getLastSpokenText());
        wait(1100);
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(2, shadowOf(tts()).getSpokenTextList().size());

        screen.findViewById(R.id.buttontestaudio).performClick();
        wait(1700);
        // A recognizer error ends the test and turns SCO off at once.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(audio.isBluetoothScoOn());

        screen.findViewById(R.id.buttontestaudio).performClick();
        wait(1700);
        // This phrase is passed on instead of read back: the results callback returns within five
        // seconds and starts an activity whose query puts ok google before the phrase. invia is
        // then spoken with SCO still on, and destroying the screen turns SCO off.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("scrivi a Bob")));
        long before = System.nanoTime();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertTrue(System.nanoTime() - before < 5_000_000_000L);
        assertEquals("ok google scrivi a Bob", shadowApp.getNextStartedActivity().getStringExtra("query"));
        wait(10000);
        assertEquals("invia", shadowOf(tts()).getLastSpokenText());
        assertTrue(audio.isBluetoothScoOn());
        controller.destroy();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void listeningWaitFollowsTheDelayCodeOnlyWithAHeadsetOrForced() {
        // Each case is forzabt, stored delay and expected wait in ms: forced on, delay 3 gives
        // 3000 and 2500 gives 2500; forced off, the wait is 1000 whatever the delay.
        String[][] cases = {{"on", "3", "3000"}, {"on", "2500", "2500"}, {"off", "3", "1000"}};
        for (String[] wait : cases) {
            set("forzabt", wait[0]);
            app.getSharedPreferences("preferenze", 0).edit().putInt("delay", Integer.parseInt(wait[1])).commit();
            open().get().findViewById(R.id.buttontestaudio).performClick();
            // Listening must start within 200 ms of the 600 ms prompt plus the wait: in the first
            // case, not yet at 3400 ms, but by 3800 ms.
            wait(600 + Integer.parseInt(wait[2]) - 200);
            assertFalse(listening());
            wait(400);
            assertTrue(listening());
        }
    }
}
