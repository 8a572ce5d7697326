/*
 * Copies compressed samples from one file's video tracks and another file's audio tracks into one
 * MPEG-4 file, without decoding or re-encoding. mergeVideoAndAudio selects the tracks, adds their
 * formats to a MediaMuxer, and starts it. It then writes all video samples, followed by all audio
 * samples, through writeTrackData, and stops the muxer. Extractors and muxer are released in
 * finally, even if setDataSource or muxer construction throws IOException.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoAudioMerger {

    public static void mergeVideoAndAudio(String videoFilePath, String audioFilePath, String outputFilePath) throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer mediaMuxer = null;
        // Each is released however the merge ends
        try {
            // Extract tracks from video file
            videoExtractor.setDataSource(videoFilePath);

            // Extract tracks from audio file
            audioExtractor.setDataSource(audioFilePath);

            // Create MediaMuxer for the output file
            mediaMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Add video track to the muxer
            int videoTrackIndex = -1;
            // Each track whose MIME type starts with video/ is selected. The index kept is the
            // muxer index of the last such track, and it stays -1 if none is found.
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoExtractor.selectTrack(i);
                    videoTrackIndex = mediaMuxer.addTrack(format);
                }
            }

            // Add audio track to the muxer
            int audioTrackIndex = -1;
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioExtractor.selectTrack(i);
                    audioTrackIndex = mediaMuxer.addTrack(format);
                }
            }

            // Start the MediaMuxer
            mediaMuxer.start();

            // Write video data to the muxer
            writeTrackData(videoExtractor, mediaMuxer, videoTrackIndex, 0);

            // Write audio data to the muxer
            writeTrackData(audioExtractor, mediaMuxer, audioTrackIndex, videoExtractor.getSampleTime());

            // Stop the MediaMuxer
            mediaMuxer.stop();
        } finally {
            // mediaMuxer stays null if construction failed, so it is released only when it exists.
            if (mediaMuxer != null) {
                mediaMuxer.release();
            }
            videoExtractor.release();
            audioExtractor.release();
        }

        System.out.println("Video and audio merged successfully!");
    }

    private static void writeTrackData(MediaExtractor extractor, MediaMuxer muxer, int trackIndex, long startTimeUs) {
        // Each sample must fit in this 1 MiB buffer, which is reused for every sample.
        ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            // readSampleData returns the sample size, or a negative value once no selected track
            // has samples left.
            int chunkSize = extractor.readSampleData(inputBuffer, 0);
            if (chunkSize < 0) {
                break;
            }
            bufferInfo.size = inputBuffer.remaining();
            bufferInfo.presentationTimeUs = extractor.getSampleTime();

            // Adjust the presentation time to ensure continuity
            if (bufferInfo.presentationTimeUs <= startTimeUs) {
                bufferInfo.presentationTimeUs = startTimeUs + 1000; // Add 1ms to avoid duplicate timestamps
            }
            // Holds the last written time, so each following sample must come strictly after it.
            startTimeUs = bufferInfo.presentationTimeUs;

            bufferInfo.flags = extractor.getSampleFlags();
            muxer.writeSampleData(trackIndex, inputBuffer, bufferInfo);
            // Moves to the next sample among all selected tracks.
            extractor.advance();
        }
    }
}
