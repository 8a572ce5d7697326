package com.seltara.cms.emergencyalertsystemsimulator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

// Starts MainActivity as Android does and hands the tests its bridge "Android", as the page gets it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowTextToSpeechWithLanguages.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.JavaScriptInterface bridge;

    // Robolectric's TextToSpeech has no engine: this one offers three locales
    @Implements(TextToSpeech.class)
    public static class ShadowTextToSpeechWithLanguages extends ShadowTextToSpeech {
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            // The bridge returns only two of these three.
            return Set.of(Locale.US, Locale.FRANCE, new Locale("cy", "GB"));
        }
    }

    @Before
    public void startApp() {
        // Robolectric's MediaPlayer plays each source for 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        start();
    }

    void start() {
        // Runs the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MainActivity.JavaScriptInterface) shadowOf(activity.myWebView).getJavascriptInterface("Android");
        // The shadow never reports engine start, so success is sent here; the TTS bridge calls
        // depend on it.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    String lastJavascript() {
        // Idles first so that queued script calls have run.
        idle();
        return shadowOf(activity.myWebView).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    // For work done off the main thread: runs the main looper until the condition holds
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 tries of 50 ms, about 30 s. It returns without failing, so the caller's next
        // assert reports the timeout.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    // A 16-bit mono PCM WAV with the plain 44-byte header; sample i holds the value i
    static File wav(File file, int sampleRate, int frames) throws IOException {
        // 44 header bytes plus 2 per frame; for example, 800 frames give 1644 bytes, 1600 of them
        // data.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        // For 16-bit mono, the byte rate is 2 × sampleRate and the block align is 2.
        b.putInt(0x46464952).putInt(36 + 2 * frames).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(2 * sampleRate)
                .putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(2 * frames);
        for (int i = 0; i < frames; i++) {
            // The cast wraps past 32767, which only matters for longer files.
            b.putShort((short) i);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }
}
