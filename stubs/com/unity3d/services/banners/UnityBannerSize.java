package com.unity3d.services.banners;

/** Stand-in for the size of a Unity banner. */
public class UnityBannerSize {
    /**
     * Width and height are dropped; Unity's keeps them.
     */
    public UnityBannerSize(int width, int height) {
    }
}
