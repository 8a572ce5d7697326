/*
 * Records the microphone to an AAC file in the public Downloads folder and plays that file back.
 * startRecording sets voicePath and recorder, stopRecording ends and releases the recorder, and
 * playback reads the last voicePath, so it needs a recording to have been started first.
 * stopRecording, startPlaybackRecording and stopPlaybackRecording return early when the object
 * they need is null. At most one recorder and one player are held at a time.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

public class RecordVoice {
    private static final int REQUEST_RECORD_AUDIO = 2;
    MediaRecorder recorder;
    MediaPlayer player;
    String voicePath;

    public boolean startRecording(Context context, Activity activity, String timestamp) {
        // Without the microphone permission, it asks for it and returns false at once. Nothing is
        // recorded on this call, so the caller has to start again after the grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return false;
        }

        // The same file that MainActivity's getVoicePath() gives the page
        voicePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/EAS_VOICE_" + timestamp + ".aac";

        // The setters run in the order MediaRecorder requires: source, output format, encoder and
        // then file, all before prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(voicePath);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("RecordVoice", "Recording failed to start", e);
            // A recorder that failed to prepare is released and cleared, so a later stopRecording
            // returns early instead of stopping it.
            recorder.release();
            recorder = null;
            return true;
        }

        recorder.start();
        return true;
    }

    public void stopRecording(Context context, Activity activity) {
        // Nothing is recording when the permission was refused
        if (recorder == null) {
            return;
        }

        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio came: nothing was recorded, and the recorder is still released
            Log.e("RecordVoice", "Recording stopped before it had audio", e);
        }
        recorder.release();
        recorder = null;
    }

    public void startPlaybackRecording(Context context, Activity activity) {
        if (voicePath == null) {
            return;
        }

        // Any earlier playback is stopped and released first, so only one player reads the file.
        stopPlaybackRecording(context, activity);
        player = new MediaPlayer();
        try {
            player.setDataSource(voicePath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("RecordVoice", "Recording failed to play", e);
            player.release();
            player = null;
        }
    }

    public void stopPlaybackRecording(Context context, Activity activity) {
        if (player == null) {
            return;
        }

        player.stop();
        player.release();
        player = null;
    }
}
