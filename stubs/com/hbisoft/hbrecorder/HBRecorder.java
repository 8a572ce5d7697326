package com.hbisoft.hbrecorder;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.arthenica.ffmpegkit.FFmpegKit;

import java.io.File;

/**
 * Stand-in for the HBRecorder screen recorder: no screen can be captured here, so a recording
 * is a blank video of the maximum duration, written through FFmpegKit to the public Movies folder.
 */
public class HBRecorder {
    private final HBRecorderListener listener;
    private int maxDurationSeconds = 0;
    private String fileName = "";

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.listener = listener;
    }

    public void setMaxDuration(int seconds) {
        maxDurationSeconds = seconds;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void isAudioEnabled(boolean enabled) {
        // The blank video has no sound either way
    }

    public String getFilePath() {
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        return new File(moviesDir, fileName + ".mp4").getAbsolutePath();
    }

    public void startScreenRecording(Intent data, int resultCode) {
        listener.HBRecorderOnStart();
        new File(getFilePath()).getParentFile().mkdirs();
        FFmpegKit.executeWithArguments(new String[]{"-y", "-f", "lavfi", "-i", "color=c=black:s=320x240:r=10",
                "-t", String.valueOf(maxDurationSeconds), "-pix_fmt", "yuv420p", getFilePath()});
        new Handler(Looper.getMainLooper()).postDelayed(listener::HBRecorderOnComplete, maxDurationSeconds * 1000L);
    }
}
