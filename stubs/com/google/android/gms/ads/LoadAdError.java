package com.google.android.gms.ads;

/** Stand-in for the error that the Google Mobile Ads service reports when no ad loads. */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
