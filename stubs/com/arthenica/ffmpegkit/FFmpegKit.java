package com.arthenica.ffmpegkit;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for FFmpegKit, which is not served here: it hands the same arguments
 * on to the machine's own ffmpeg (Debian's package), waits for it to end and gives back how it ended.
 */
public class FFmpegKit {

    private static final String TAG = "FFmpegKit";

    public static FFmpegSession executeWithArguments(String[] arguments) {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            int returnCode = process.waitFor();
            if (returnCode != 0) {
                Log.e(TAG, "ffmpeg " + command + " failed with return code " + returnCode);
            }
            return new FFmpegSession(new ReturnCode(returnCode));
        } catch (Exception e) {
            Log.e(TAG, "ffmpeg could not be run", e);
            return new FFmpegSession(null);
        }
    }
}
