/*
 * Runs the WAV and video helpers on files in a temporary folder and reads the written WAV as
 * little-endian fields in the 44-byte header layout: RIFF size at 4, sample rate at 24, data size
 * at 40 and samples from 44. The asserts treat the data written by AppTestBase.wav as 16-bit
 * frames whose values equal their index. The combiner, the sample-rate changer and its command
 * line, and the video-audio merger are each driven with good and bad input.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaFormat;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The Robolectric runner supplies the Environment folders and the MediaExtractor shadow used
 * below.
 */
@RunWith(RobolectricTestRunner.class)
public class WavAndVideoHelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the whole file, not just the header, so sample values after byte 44 can be read too.
     */
    static ByteBuffer header(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void combineWavFilesJoinsTheDataOfWavsOfOneFormat() throws Exception {
        File first = AppTestBase.wav(folder.newFile("first.wav"), 8000, 10);
        File otherRate = AppTestBase.wav(folder.newFile("other.wav"), 16000, 10);
        File notWav = folder.newFile("not.wav");
        Files.write(notWav.toPath(), new byte[100]);
        File second = AppTestBase.wav(folder.newFile("second.wav"), 8000, 5);
        // A file cut short holds less data than its header says
        File cut = AppTestBase.wav(folder.newFile("cut.wav"), 8000, 10);
        try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
            file.setLength(44 + 6);
        }
        File out = new File(folder.getRoot(), "out.wav");

        // The 16000 Hz file and the zero-filled file are skipped. What remains is 20 bytes from
        // first, 10 from second and the 6 bytes left in cut, 36 bytes in all.
        assertTrue(WavCombiner.combineWavFiles(Arrays.asList(first.getPath(), otherRate.getPath(), notWav.getPath(), second.getPath(), cut.getPath()), out.getPath()));
        ByteBuffer combined = header(out);
        assertEquals(44 + 36, out.length());
        assertEquals(36, combined.getInt(40));
        // The RIFF size counts 36 header bytes after offset 8 plus the data bytes.
        assertEquals(36 + 36, combined.getInt(4));
        assertEquals(8000, combined.getInt(24));
        // Byte 44 + 20 + 4 is the third frame of second, whose value is 2, so second's data
        // follows first's directly.
        assertEquals(2, combined.getShort(44 + 2 * 10 + 4));

        assertFalse(WavCombiner.combineWavFiles(List.of(), out.getPath()));
        assertFalse(WavCombiner.combineWavFiles(List.of(first.getPath()), null));
        // A missing input fails the whole call, unlike a mismatched one, which is only skipped.
        assertFalse(WavCombiner.combineWavFiles(List.of(first.getPath(), folder.getRoot() + "/gone.wav"), out.getPath()));
    }

    @Test
    public void changeSampleRateKeepsTheFramesOfTheNewRate() throws Exception {
        File in = AppTestBase.wav(folder.newFile("in.wav"), 16000, 8);
        File out = new File(folder.getRoot(), "out.wav");
        // Halving the rate keeps every other frame, so 8 frames become 4 (8 bytes) with values 0,
        // 2, 4 and 6.
        assertTrue(WavBitrateChanger.changeSampleRate(in.getPath(), out.getPath(), 8000));
        ByteBuffer changed = header(out);
        assertEquals(8000, changed.getInt(24));
        assertEquals(8, changed.getInt(40));
        assertEquals(44 + 8 - 8, changed.getInt(4));
        assertEquals(List.of((short) 0, (short) 2, (short) 4, (short) 6),
                List.of(changed.getShort(44), changed.getShort(46), changed.getShort(48), changed.getShort(50)));

        // A rate that is no divisor of the source's repeats frames to keep the length in time
        WavBitrateChanger.changeSampleRate(in.getPath(), out.getPath(), 24000);
        changed = header(out);
        assertEquals(24000, changed.getInt(24));
        // 8 frames at 16000 Hz last as long as 12 frames at 24000 Hz, which is 24 bytes.
        assertEquals(2 * 12, changed.getInt(40));
        // Output frame i takes source frame floor(i × 16000 / 24000): i = 1 gives 0.67, so 0, and
        // i = 4 gives 2.67, so 2.
        assertEquals(List.of((short) 0, (short) 0, (short) 1, (short) 2, (short) 2, (short) 3),
                List.of(changed.getShort(44), changed.getShort(46), changed.getShort(48), changed.getShort(50), changed.getShort(52), changed.getShort(54)));

        File notWav = folder.newFile("not.wav");
        Files.write(notWav.toPath(), new byte[100]);
        assertFalse(WavBitrateChanger.changeSampleRate(notWav.getPath(), out.getPath(), 8000));
        // The failed call still leaves the output at zero length, although it held data from the
        // run before.
        assertEquals(0, out.length());

        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        AppTestBase.wav(new File(music, "alert.wav"), 16000, 8);
        // main resolves bare file names in the public Music folder, and the third argument is the
        // new rate.
        WavBitrateChanger.main(new String[]{"alert.wav", "alert_8000.wav", "8000"});
        assertEquals(44 + 8, new File(music, "alert_8000.wav").length());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped to capture the usage text that main prints when it gets fewer than
        // three arguments, then restored.
        System.setOut(new PrintStream(printed));
        WavBitrateChanger.main(new String[]{"alert.wav"});
        System.setOut(stdout);
        assertTrue(printed.toString().startsWith("Usage: "));
    }

    @Test
    public void mergeVideoAndAudioMuxesTheVideoTrackThenTheAudioTrack() throws Exception {
        File video = folder.newFile("video.mp4");
        File audio = folder.newFile("audio.m4a");
        File out = new File(folder.getRoot(), "out.mp4");
        // Robolectric's extractor serves the tracks set up here; its muxer writes each sample's bytes
        ShadowMediaExtractor.addTrack(toDataSource(video.getPath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[]{9, 9});
        // The video file's audio track comes first, and the length check shows its bytes 9, 9 are
        // not written, so the merger picks the video track by format, not by index.
        ShadowMediaExtractor.addTrack(toDataSource(video.getPath()), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(toDataSource(audio.getPath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[]{4, 5});

        VideoAudioMerger.mergeVideoAndAudio(video.getPath(), audio.getPath(), out.getPath());
        // That extractor leaves the buffer's position after the sample (a device's leaves it at 0),
        // so each sample is written with the rest of the 1 MiB buffer behind it
        byte[] merged = Files.readAllBytes(out.toPath());
        // The video entry takes 1,048,576 − 3 = 1,048,573 bytes, and the audio entry adds
        // 1,048,576 − 2, for 2,097,147 bytes in all.
        int audioStart = 1024 * 1024 - 3;
        assertEquals(audioStart + 1024 * 1024 - 2, merged.length);
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(merged, 0, 3));
        assertArrayEquals(new byte[]{4, 5}, Arrays.copyOfRange(merged, audioStart, audioStart + 2));
    }
}
