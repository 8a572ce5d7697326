package com.google.android.gms.ads.initialization;

/** Stand-in for the initialisation status of the Google Mobile Ads service. */
public interface InitializationStatus {
}
