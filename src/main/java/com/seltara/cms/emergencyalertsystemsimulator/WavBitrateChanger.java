/*
 * Changes a PCM WAV file's sample rate by keeping or repeating whole frames, with no
 * interpolation. It assumes the canonical 44-byte header, where fmt fields sit at fixed offsets
 * and samples start at byte 44. changeSampleRate checks the header and writes a new one with a
 * zero data size. It then copies frames at the new ratio, and updateWavHeaderSize patches the size
 * fields. It returns false for a short header, wrong markers or any IOException.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavBitrateChanger {

    private static final String TAG = "WavBitrateChanger";
    private static final int WAV_HEADER_SIZE = 44;

    public static boolean changeSampleRate(String inputPath, String outputPath, float newSampleRate) {
        try (FileInputStream fis = new FileInputStream(inputPath);
             FileOutputStream fos = new FileOutputStream(outputPath)) {

            System.out.println(inputPath);

            // Read WAV header
            ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE);
            header.order(ByteOrder.LITTLE_ENDIAN);
            // One read may return fewer than 44 bytes, which is treated as an invalid file.
            if (fis.read(header.array()) != WAV_HEADER_SIZE) {
                Log.e(TAG, "Could not read full WAV header.");
                return false;
            }

            // The markers are compared as little-endian ints, matching the values written in
            // writeWavHeader.
            if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
                Log.e(TAG, "Invalid WAV format.");
                return false;
            }

            // Reads the channel count, rate and bit depth from offsets 22, 24 and 34. For 16-bit
            // stereo, bytesPerSample is 2 and frameSize is 4.
            short numChannels = header.getShort(22);
            int originalSampleRate = header.getInt(24);
            short bitsPerSample = header.getShort(34);

            int bytesPerSample = bitsPerSample / 8;
            int frameSize = numChannels * bytesPerSample;
            byte[] frame = new byte[frameSize];

            // Write new WAV header with the updated sample rate
            writeWavHeader(fos, (int) newSampleRate, numChannels, bitsPerSample, 0);

            long totalFramesWritten = 0;
            long totalFramesRead = 0;

            // Read the data and write each frame as often as the new rate needs it
            // (e.g., 44100 -> 22050 skips every 2nd frame, 22050 -> 44100 writes each one twice)
            while (fis.read(frame) == frameSize) {
                // After reading n+1 frames, the written count rises to ceil((n+1)·new/original).
                // The products are computed as long. The loop stops at the first short read, so a
                // trailing partial frame is not copied.
                while (totalFramesWritten * originalSampleRate < (totalFramesRead + 1) * (int) newSampleRate) {
                    fos.write(frame);
                    totalFramesWritten++;
                }
                totalFramesRead++;
            }

            // FileOutputStream is unbuffered, so every frame is already in the file when
            // RandomAccessFile reopens it.
            updateWavHeaderSize(outputPath, totalFramesWritten * frameSize);
            Log.i(TAG, "Sample rate changed to " + newSampleRate + " Hz. Output: " + outputPath);
            return true;

        } catch (IOException e) {
            Log.e(TAG, "Error changing sample rate", e);
            return false;
        }
    }

    private static void writeWavHeader(FileOutputStream fos, int sampleRate, short numChannels, short bitsPerSample, long dataSize) throws IOException {
        // For 22050 Hz 16-bit stereo, byteRate is 22050·2·2 = 88200 and blockAlign is 4.
        int byteRate = sampleRate * numChannels * (bitsPerSample / 8);
        short blockAlign = (short) (numChannels * (bitsPerSample / 8));

        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE);
        header.order(ByteOrder.LITTLE_ENDIAN);

        header.putInt(0x46464952); // "RIFF"
        // The RIFF size excludes its own 8-byte prefix, so it equals dataSize + 36.
        header.putInt((int) (dataSize + WAV_HEADER_SIZE - 8)); // Chunk size
        header.putInt(0x45564157); // "WAVE"
        header.putInt(0x20746d66); // "fmt "
        header.putInt(16); // Subchunk size
        header.putShort((short) 1); // Audio format (1 for PCM)
        header.putShort(numChannels);
        header.putInt(sampleRate);
        header.putInt(byteRate);
        header.putShort(blockAlign);
        header.putShort(bitsPerSample);
        header.putInt(0x61746164); // "data"
        header.putInt((int) dataSize); // Subchunk size

        fos.write(header.array());
    }

    private static void updateWavHeaderSize(String outputPath, long dataSize) throws IOException {
        // writeInt is big-endian, so reverseBytes stores the little-endian values WAV needs. The
        // RIFF size goes at offset 4 and the data size at offset 40.
        long fileSize = dataSize + WAV_HEADER_SIZE - 8;
        try (RandomAccessFile raf = new RandomAccessFile(outputPath, "rw")) {
            raf.seek(4);
            raf.writeInt(Integer.reverseBytes((int) fileSize));
            raf.seek(40);
            raf.writeInt(Integer.reverseBytes((int) dataSize));
        }
    }

    /**
     * Runs the conversion from the command line. The first two arguments are file names resolved
     * under the public Music directory, and the third must parse as a float, or
     * NumberFormatException is thrown.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("Usage: java WavBitrateChanger <input_wav> <output_wav> <new_sample_rate>");
            return;
        }

        String inputPath = args[0];
        String outputPath = args[1];
        float newSampleRate = Float.parseFloat(args[2]);

        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        changeSampleRate(new File(musicDir, args[0]).getAbsolutePath(), new File(musicDir, args[1]).getAbsolutePath(), newSampleRate);
    }
}
