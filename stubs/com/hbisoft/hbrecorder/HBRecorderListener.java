package com.hbisoft.hbrecorder;

/** Stand-in for HBRecorder's listener: what a screen recording reports back. */
public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);

    void HBRecorderOnPause();

    void HBRecorderOnResume();
}
