/*
 * Joins WAV files into one file, taking the format from the first file whose 44-byte header reads
 * and checks out. That header is written at once with a zero size, then each file's audio data is
 * appended in list order. Files that are unreadable or differ in format are skipped. After the
 * loop, updateWavHeaderSizes reopens the output by path and patches the two size fields with the
 * byte count actually copied.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class WavCombiner {

    private static final String TAG = "WavCombiner";
    /**
     * Only the fixed 44-byte layout is read, so any file with an extra chunk before the data fails
     * the tag check at offset 36.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private static class WavHeader {
        final int audioFormat;
        final int numChannels;
        final int sampleRate;
        final int bitsPerSample;
        /**
         * Left non-final, unlike the format fields.
         */
        long dataChunkSize;

        WavHeader(int audioFormat, int numChannels, int sampleRate, int bitsPerSample, long dataChunkSize) {
            this.audioFormat = audioFormat;
            this.numChannels = numChannels;
            this.sampleRate = sampleRate;
            this.bitsPerSample = bitsPerSample;
            this.dataChunkSize = dataChunkSize;
        }
    }

    /**
     * Returns true only when at least one input supplied a valid header; an I/O error on any
     * single input aborts the whole join with false.
     */
    public static boolean combineWavFiles(List<String> inputFilePaths, String outputFilePath) {
        if (inputFilePaths == null || inputFilePaths.isEmpty() || outputFilePath == null) {
            Log.e(TAG, "Invalid input parameters.");
            return false;
        }

        try (FileOutputStream outputStream = new FileOutputStream(outputFilePath)) {
            long totalDataSize = 0; // Use long to handle potentially large sums before casting
            WavHeader firstHeader = null;

            for (int i = 0; i < inputFilePaths.size(); i++) {
                String path = inputFilePaths.get(i);
                try (FileInputStream inputStream = new FileInputStream(path)) {
                    WavHeader header = readWavHeader(inputStream);
                    if (header == null) {
                        Log.w(TAG, "Could not read header from " + path + ". Skipping.");
                        continue;
                    }
                    Log.d(TAG, "File: " + path + ", dataChunkSize from header: " + header.dataChunkSize);

                    if (firstHeader == null) {
                        firstHeader = header;
                        // The zero size is a placeholder that updateWavHeaderSizes overwrites once
                        // the total is known.
                        writeWavHeader(outputStream, header, 0);
                        // Adds the bytes really copied rather than the header's claim, so a
                        // truncated file still gives correct final sizes.
                        totalDataSize += copyAudioData(inputStream, outputStream, header.dataChunkSize);
                    } else {
                        // Only the four format fields are compared, so files of different lengths
                        // can be joined.
                        if (!compareHeaders(firstHeader, header)) {
                            Log.w(TAG, "Incompatible format: " + path + ". Skipping data.");
                            continue;
                        }
                        totalDataSize += copyAudioData(inputStream, outputStream, header.dataChunkSize);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error processing file: " + path, e);
                    return false;
                }
            }
            Log.d(TAG, "Calculated totalDataSize: " + totalDataSize);


            if (firstHeader != null) {
                // FileOutputStream writes go straight to the file without its own buffer, so the
                // RandomAccessFile opened here sees all the copied data.
                updateWavHeaderSizes(outputFilePath, firstHeader, totalDataSize);
                return true;
            } else {
                Log.e(TAG, "No valid WAV files found to combine.");
                return false;
            }

        } catch (IOException e) {
            Log.e(TAG, "Error combining WAV files.", e);
            return false;
        }
    }

    private static WavHeader readWavHeader(FileInputStream fis) throws IOException {
        ByteBuffer headerBuffer = ByteBuffer.allocate(WAV_HEADER_SIZE);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // A single read returning fewer than 44 bytes makes the file count as headerless and
        // skipped.
        if (fis.read(headerBuffer.array()) != WAV_HEADER_SIZE) return null;

        // Four-byte tags at offsets 0, 8, 12 and 36 must match fixed values.
        if (headerBuffer.getInt(0) != 0x46464952 || headerBuffer.getInt(8) != 0x45564157 ||
                headerBuffer.getInt(12) != 0x20746d66 || headerBuffer.getInt(36) != 0x61746164) {
            Log.e(TAG, "Invalid WAV file format.");
            return null;
        }

        // A format-chunk length below 16 is rejected.
        if (headerBuffer.getInt(16) < 16) return null;

        int audioFormat = headerBuffer.getShort(20);
        int numChannels = headerBuffer.getShort(22);
        int sampleRate = headerBuffer.getInt(24);
        int bitsPerSample = headerBuffer.getShort(34);
        // The data chunk size is unsigned, so it is kept in a long
        long dataChunkSize = Integer.toUnsignedLong(headerBuffer.getInt(40));

        return new WavHeader(audioFormat, numChannels, sampleRate, bitsPerSample, dataChunkSize);
    }

    private static void writeWavHeader(FileOutputStream fos, WavHeader header, long dataSize) throws IOException {
        // For 44100 Hz stereo at 16 bits: 44100 * 2 * 2 = 176400 bytes per second, and blockAlign
        // is 2 * 2 = 4.
        int byteRate = header.sampleRate * header.numChannels * (header.bitsPerSample / 8);
        int blockAlign = header.numChannels * (header.bitsPerSample / 8);

        ByteBuffer headerBuffer = ByteBuffer.allocate(WAV_HEADER_SIZE);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

        headerBuffer.putInt(0, 0x46464952);
        // The outer size counts everything after its own 8 bytes: 0 + 44 - 8 = 36 for the
        // placeholder.
        headerBuffer.putInt(4, (int)(dataSize + WAV_HEADER_SIZE - 8));
        headerBuffer.putInt(8, 0x45564157);
        headerBuffer.putInt(12, 0x20746d66);
        headerBuffer.putInt(16, 16);
        headerBuffer.putShort(20, (short) header.audioFormat);
        headerBuffer.putShort(22, (short) header.numChannels);
        headerBuffer.putInt(24, header.sampleRate);
        headerBuffer.putInt(28, byteRate);
        headerBuffer.putShort(32, (short) blockAlign);
        headerBuffer.putShort(34, (short) header.bitsPerSample);
        headerBuffer.putInt(36, 0x61746164);
        headerBuffer.putInt(40, (int)dataSize);

        fos.write(headerBuffer.array());
    }

    private static void updateWavHeaderSizes(String filePath, WavHeader header, long dataSize) throws IOException {
        // With 1000 data bytes the outer size becomes 1036, matching what writeWavHeader would
        // compute.
        long chunkSize = 36 + dataSize;
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            raf.seek(4);
            // RandomAccessFile.writeInt is big-endian, so the bytes are reversed to store
            // little-endian; the cast keeps only the low 32 bits.
            raf.writeInt(Integer.reverseBytes((int) chunkSize));
            raf.seek(40);
            raf.writeInt(Integer.reverseBytes((int) dataSize));
        }
    }

    private static boolean compareHeaders(WavHeader h1, WavHeader h2) {
        return h1.audioFormat == h2.audioFormat && h1.numChannels == h2.numChannels &&
                h1.sampleRate == h2.sampleRate && h1.bitsPerSample == h2.bitsPerSample;
    }

    // Gives back the bytes copied, which a file cut short has fewer of than its header says
    private static long copyAudioData(FileInputStream fis, FileOutputStream fos, long dataSize) throws IOException {
        byte[] buffer = new byte[4096];
        long remaining = dataSize;
        while (remaining > 0) {
            // Capping each read at the remaining count stops the copy at the data chunk's end,
            // even if the file has more bytes after it.
            int bytesRead = fis.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            // End of file before the declared size ends the copy early instead of failing.
            if (bytesRead == -1) break;
            fos.write(buffer, 0, bytesRead);
            remaining -= bytesRead;
        }
        return dataSize - remaining;
    }
}
