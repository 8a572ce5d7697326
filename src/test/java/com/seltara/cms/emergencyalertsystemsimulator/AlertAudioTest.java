/*
 * Drives MainActivity's bridge as the page would, and checks how an alert list is previewed,
 * played in order, merged into one WAV and recorded as video by the ScreenRecorder activities.
 * Playlists are built as JSON text with item and playlist. The main looper is advanced by hand
 * with idle and idleFor, and work off the main thread is awaited with waitFor, all from
 * AppTestBase. Robolectric's MediaPlayer, TextToSpeech and Vibrator shadows record what the app
 * asked for. The test finishes each spoken text by calling the utterance listener itself.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class AlertAudioTest extends AppTestBase {

    /**
     * Builds one playlist item as JSON. Nothing is escaped, so a detail holding a quote or
     * backslash would give broken JSON.
     */
    static String item(String type, String detail) {
        return "{\"type\":\"" + type + "\",\"detail\":\"" + detail + "\"}";
    }

    /**
     * Wraps the items in the list object the bridge takes: playlist(item("sound", "tone_bell"))
     * gives {"items":[{"type":"sound","detail":"tone_bell"}]}.
     */
    static String playlist(String... items) {
        return "{\"items\":[" + String.join(",", items) + "]}";
    }

    // The size that the "data" chunk of a WAV written by ffmpeg gives
    static int wavDataSize(File file) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the index of the first "data" is also its byte
        // offset; for a file from wav() that offset is 36.
        int data = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("data");
        // The chunk size is the four little-endian bytes just after the tag; for wav(..., 800) it
        // reads 1600.
        return java.nio.ByteBuffer.wrap(bytes, data + 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void previewPlaysOneItem() throws Exception {
        // Each play call puts a new player in activity.mediaPlayer, so the bell's player is read
        // before the next call replaces it.
        bridge.playSound("tone_bell");
        MediaPlayer bell = activity.mediaPlayer;
        assertEquals(R.raw.tone_bell, shadowOf(bell).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bell).getState());
        bridge.playCustomSound("/sdcard/Download/EAS_IMPORT_AUDIO.mp3");
        // Starting the custom sound has released the bell's player, which is now in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
        assertEquals(Uri.parse("/sdcard/Download/EAS_IMPORT_AUDIO.mp3"), shadowOf(activity.mediaPlayer).getSourceUri());
        bridge.playSavedMP3("/sdcard/Download/EmergencyAlert_output_1.wav");
        assertEquals(Uri.parse("/sdcard/Download/EmergencyAlert_output_1.wav"), shadowOf(activity.mediaPlayer).getSourceUri());

        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        bridge.playVibrate(300);
        // Without the VIBRATE permission, playVibrate makes the vibrator do nothing.
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        bridge.playVibrate(300);
        // The pattern is a 0 ms wait, 300 ms on, and then two zeros.
        assertArrayEquals(new long[]{0, 300, 0, 0}, shadowOf(vibrator).getPattern());

        // The language list is fetched before playTTS, so that the name "French" can be matched to
        // Locale.FRANCE.
        bridge.getAvailableLanguages();
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        // Settings that are not JSON make playTTS return an empty string and speak nothing.
        assertEquals("", bridge.playTTS("Take cover", "not json"));
        assertNull(tts.getLastSpokenText());
        bridge.playTTS("Take cover", "{\"pitch\":1.5,\"rate\":0.8,\"language\":\"French\"}");
        assertEquals("Take cover", tts.getLastSpokenText());
        assertEquals(1.5, activity.ttsPitch, 0);
        assertEquals(0.8, activity.ttsRate, 0);
        assertEquals(Locale.FRANCE, tts.getCurrentLanguage());
    }

    @Test
    public void playAlertPlaysTheItemsInOrderThenTellsThePage() throws Exception {
        bridge.getAvailableLanguages();
        // A list that is not JSON returns an empty string, and playing never starts.
        assertEquals("", bridge.playAlert("not json", "English"));
        assertFalse(activity.isPlaying);
        bridge.playAlert(playlist(item("sound", "tone_bell")), "English");
        // Stopping leaves the current player in STOPPED and tells the page that playback is over.
        bridge.stopAlert();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mediaPlayer).getState());
        assertEquals("javascript:myApp.setIsPlaying(false)", lastJavascript());

        ShadowTextToSpeech tts = shadowOf(activity.tts);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        bridge.playAlert(playlist(item("sound", "tone_chord"), item("vibrate", "300"), item("text", "Take cover"),
                item("customSound", "/sdcard/custom.mp3"), item("voice", "/sdcard/voice.aac")), "English");
        assertEquals(R.raw.tone_chord, shadowOf(activity.mediaPlayer).getSourceResId());
        // AppTestBase makes every source last 100 ms, so after 100 ms the chord has ended and the
        // 300 ms vibration item is running.
        idleFor(100);
        assertTrue(shadowOf(vibrator).isVibrating());
        // At 399 ms the vibration has not yet run its full 300 ms, so nothing is spoken; one more
        // millisecond reaches 400 and the text starts.
        idleFor(299);
        assertNull(tts.getLastSpokenText());
        idleFor(1);
        assertEquals("Take cover", tts.getLastSpokenText());
        // The text item waits for its utterance "PLAY_TTS" to be done. The shadow never finishes
        // it, so the test calls the listener itself.
        tts.getUtteranceProgressListener().onDone("PLAY_TTS");
        idle();
        assertEquals(Uri.parse("/sdcard/custom.mp3"), shadowOf(activity.mediaPlayer).getSourceUri());
        idleFor(100);
        // The recorded voice plays in its own player, mediaPlayerVoice, from a file path data
        // source.
        assertEquals(toDataSource("/sdcard/voice.aac"), shadowOf(activity.mediaPlayerVoice).getDataSource());
        idleFor(100);
        // After the voice's 100 ms the list has run out, so playing stops and the page is told.
        assertFalse(activity.isPlaying);
        assertEquals("javascript:myApp.setIsPlaying(false)", lastJavascript());

        // A recording that cannot be opened is passed over
        ShadowMediaPlayer.addException(toDataSource("/sdcard/gone.aac"), new IOException("gone"));
        // setDataSource on gone.aac throws the registered IOException, and the list moves straight
        // on to the bell.
        bridge.playAlert(playlist(item("voice", "/sdcard/gone.aac"), item("sound", "tone_bell")), "English");
        assertEquals(R.raw.tone_bell, shadowOf(activity.mediaPlayer).getSourceResId());
    }

    @Test
    public void saveAlertListMergesTheAlertIntoOneWav() throws Exception {
        // The save runs off the main thread. The default handler gathers any exception thrown
        // there, so the last assertion can check that none was.
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Each file has 800 frames of 16-bit mono audio, which gives 1600 data bytes.
        File custom = wav(new File(downloads, "EAS_IMPORT_AUDIO.wav"), 8000, 800);
        File voice = wav(new File(downloads, "EAS_VOICE_1.wav"), 8000, 800);
        // A vibration has no sound to merge, nor has a custom sound that is gone
        bridge.saveAlertList(playlist(item("sound", "tone_bell"), item("sound", "tone_chord"), item("vibrate", "300"),
                item("customSound", custom.getPath()), item("customSound", "/sdcard/gone.wav"), item("voice", voice.getPath())), "FALSE");
        // The save ends with a toast naming the output, so the test waits until that toast has
        // been shown.
        waitFor(() -> ShadowToast.showedToast("Alert has been saved to: " + activity.outputFilenameMp3));

        File output = new File(activity.outputFilenameMp3);
        // The merged file is written to the app's own files folder, not to Downloads.
        assertEquals(new File(activity.getFilesDir(), output.getName()), output);
        assertTrue(output.getName().matches("EmergencyAlert_output_\\d+\\.wav"));
        // Four items have sound here: the two tones, the custom sound and the voice. The expected
        // size is 1600 bytes for each.
        assertEquals(4 * 1600, wavDataSize(output));
        // The working file EmergencyAlert_export_0.wav has been deleted by the end of the merge.
        assertFalse(new File(activity.getFilesDir(), "EmergencyAlert_export_0.wav").exists());
        // The voice recording that was read from is left in place.
        assertTrue(voice.exists());
        assertEquals("javascript:myApp.setIsSavingAudio(false)", lastJavascript());

        // A list with only one item is not saved; a toast asks for more items instead.
        bridge.saveAlertList(playlist(item("sound", "tone_bell")), "FALSE");
        waitFor(() -> ShadowToast.showedToast("Please add more than 1 sound to the alert list to generate output."));
        assertTrue(ShadowToast.showedToast("Please add more than 1 sound to the alert list to generate output."));
        assertEquals(List.of(), crashes);
    }

    /**
     * Texts are turned into files with synthesizeToFile while the other items are read on a
     * background thread. The save must not end until every utterance id in pendingTTSConvert has
     * been reported done.
     */
    @Test
    public void savingWaitsForEverySpokenText() throws Exception {
        // Robolectric's own MediaStore takes no audio/wav, which a device's Downloads takes
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            // Each insert returns a row URI under the one given, so the save can write its output
            // through MediaStore.
            public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // A custom sound that is slow to read holds the list back while the first text is done
        CountDownLatch slowSound = new CountDownLatch(1);
        File custom = wav(new File(activity.getCacheDir(), "custom.wav"), 8000, 800);
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.fromFile(custom), new ByteArrayInputStream(Files.readAllBytes(custom.toPath())) {
            // Every read waits on the latch, so reading the custom sound blocks until the test
            // counts it down.
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    slowSound.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.read(b, off, len);
            }
        });
        bridge.saveAlertList(playlist(item("sound", "tone_bell"), item("text", "Take cover"), item("customSound", custom.getPath()), item("text", "Go inside")), "FALSE");
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        // Only the first text has reached synthesis, because the blocked custom sound holds back
        // the second.
        waitFor(() -> tts.getLastSynthesizeToFileText() != null);
        assertEquals("Take cover", tts.getLastSynthesizeToFileText());
        // The synthesis file's name is the utterance id, which is the same id waiting in
        // pendingTTSConvert.
        String utteranceId = tts.getLastSynthesizeToFile().getName();
        assertEquals(utteranceId, activity.pendingTTSConvert.get(0));
        tts.getUtteranceProgressListener().onDone(utteranceId);
        idle();
        // With the first text done but the custom sound still blocked, the save goes on and no
        // toast has appeared.
        assertTrue(activity.isSavingAudioList);
        assertFalse(ShadowToast.shownToastCount() > 0);

        slowSound.countDown();
        // Once the read goes through, the second text's utterance is added as the second entry.
        waitFor(() -> activity.pendingTTSConvert.size() == 2);
        tts.getUtteranceProgressListener().onDone(activity.pendingTTSConvert.get(1));
        waitFor(() -> !activity.isSavingAudioList);
        // All four items are counted, including both texts.
        assertEquals(4, activity.numberOfSoundsInList);
        assertEquals("javascript:myApp.setIsSavingAudio(false)", lastJavascript());

        // Android 9 and lower keep the spoken text where the merge reads it too
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            bridge.saveAlertList(playlist(item("sound", "tone_bell"), item("text", "Take cover")), "FALSE");
            waitFor(() -> activity.pendingTTSConvert.size() == 1);
            File spoken = new File(activity.getFilesDir(), activity.pendingTTSConvert.get(0));
            waitFor(() -> spoken.equals(tts.getLastSynthesizeToFile()));
            assertEquals(spoken, tts.getLastSynthesizeToFile());
            // 400 frames give 800 bytes, so the merged data is expected to be the bell's 1600 plus
            // 800.
            wav(spoken, 8000, 400);
            tts.getUtteranceProgressListener().onDone(spoken.getName());
            waitFor(() -> !activity.isSavingAudioList);
            assertTrue(ShadowToast.showedToast("Alert has been saved to: " + activity.outputFilenameMp3));
            assertEquals(1600 + 800, wavDataSize(new File(activity.outputFilenameMp3)));
        } finally {
            // SDK_INT is set back to 35 even when an assertion fails, so the tests that run after
            // this one see SDK 35.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void saveVideoRecordsTheAlertAndMergesItWithItsAudio() throws Exception {
        // The recording lasts as long as the alert, here more than a minute
        for (long second = System.currentTimeMillis() / 1000; second < System.currentTimeMillis() / 1000 + 3; second++) {
            String output = new File(activity.getFilesDir(), "EmergencyAlert_output_" + second + ".wav").getPath();
            ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        }
        bridge.saveAlertList(playlist(item("sound", "tone_bell"), item("sound", "tone_chord")), "TRUE");
        // With video requested, the save reads the output's duration instead of showing a toast.
        // 75000 ms becomes 75 s in audioAlertLength, as the extra below shows.
        waitFor(() -> activity.audioAlertLength != 0);
        assertFalse(ShadowToast.showedToast("Alert has been saved to: " + activity.outputFilenameMp3));

        // loadFullscreen with video on and "portrait" starts ScreenRecorder_Portrait, passing the
        // output path and the length in seconds.
        bridge.loadFullscreen("<h1>Tornado</h1>", "TRUE", "portrait");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenRecorder_Portrait.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.outputFilenameMp3, intent.getStringExtra("outputFilenameMp3"));
        assertEquals(75, intent.getLongExtra("audioAlertLength", 0));
        ScreenRecorder_Portrait recorder = Robolectric.buildActivity(ScreenRecorder_Portrait.class, intent).setup().get();
        ShadowActivity shadowRecorder = shadowOf(recorder);
        // The recorder first asks for screen capture; granting it with RESULT_OK lets the page
        // load.
        shadowRecorder.receiveResult(shadowRecorder.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("file:android_asset/webpage/fullscreen.html", shadowOf(recorder.myWebView).getLastLoadedUrl());

        // Two seconds in, the raw recording has been started in Movies.
        idleFor(2000);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File rawVideo = movies.listFiles()[0];
        assertTrue(rawVideo.getName().startsWith("FAKE_EAS_RECORDING_RAW_VIDEO_"));
        // At 78 s from the grant the recorder is still running. By 81 s, a little past the 75 s
        // alert, it is finishing.
        idleFor(76000);
        assertFalse(recorder.isFinishing());
        idleFor(3000);
        assertTrue(recorder.isFinishing());
        // The merge of video and audio then runs, and its toast marks the end.
        idleFor(5000);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File video = downloads.listFiles((dir, name) -> name.startsWith("FAKE_EAS_VIDEO_FINAL_"))[0];
        // ffprobe lists one video stream and one audio stream, so the audio was merged in.
        assertEquals("video\naudio", ffprobeStreams(video));
        // The raw recording is deleted once the final video exists.
        assertFalse(rawVideo.exists());
        assertEquals("Alert has been saved to: " + video.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoThatCannotBeMergedOrRecordedIsReported() throws Exception {
        // Without the alert's audio the merge fails, and the recording is kept
        Intent intent = new Intent(activity, ScreenRecorder_Landscape.class).putExtra("videoCode", "<h1>Tornado</h1>");
        ScreenRecorder_Landscape recorder = Robolectric.buildActivity(ScreenRecorder_Landscape.class, intent).setup().get();
        ShadowActivity shadowRecorder = shadowOf(recorder);
        shadowRecorder.receiveResult(shadowRecorder.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The clock is run far enough for the recording and the attempted merge to end, so the
        // result toast has been shown.
        idleFor(2000 + 14000 + 5000);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        File rawVideo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles()[0];
        // The toast names the raw recording, which stays in Movies.
        assertEquals("Alert video could not be saved. The recording is kept at: " + rawVideo.getPath(), ShadowToast.getTextOfLatestToast());

        ScreenRecorder_Landscape failing = Robolectric.buildActivity(ScreenRecorder_Landscape.class, intent).setup().get();
        // A recorder error finishes the activity and shows the error text in a toast.
        failing.HBRecorderOnError(100, "No space left");
        assertTrue(failing.isFinishing());
        assertEquals("Alert video could not be recorded: No space left", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedScreenCaptureRecordsNothing() {
        Intent intent = new Intent(activity, ScreenRecorder_Landscape.class).putExtra("videoCode", "<h1>Tornado</h1>");
        ScreenRecorder_Landscape recorder = Robolectric.buildActivity(ScreenRecorder_Landscape.class, intent).setup().get();
        ShadowActivity shadowRecorder = shadowOf(recorder);
        // After the capture prompt is cancelled, the page is never loaded and nothing is written
        // to Movies, even after 20 s.
        shadowRecorder.receiveResult(shadowRecorder.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idleFor(20000);
        assertNull(shadowOf(recorder.myWebView).getLastLoadedUrl());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Movies may not exist at all, which is also counted as empty.
        assertEquals(0, movies.exists() ? movies.list().length : 0);
    }

    static String ffprobeStreams(File video) throws Exception {
        // Needs ffprobe on the PATH of the machine running the tests. With csv=p=0, it prints each
        // stream's codec_type on its own line.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", video.getPath()).start();
        return new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }
}
