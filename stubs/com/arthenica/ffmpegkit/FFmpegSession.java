package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's session, which is not served here: it holds how one ffmpeg run ended.
 */
public class FFmpegSession {
    private final ReturnCode returnCode;

    FFmpegSession(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
