package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's return code, which is not served here: ffmpeg's exit value, 0 on success.
 */
public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }
}
