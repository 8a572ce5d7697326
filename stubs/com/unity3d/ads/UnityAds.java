package com.unity3d.ads;

import android.content.Context;

/** Stand-in for the Unity Ads service (no ad service here): initialising does nothing. */
public class UnityAds {
    /**
     * The listener is never called, unlike Unity's.
     */
    public static void initialize(Context context, String gameId, boolean testMode, Object initializationListener) {
    }
}
