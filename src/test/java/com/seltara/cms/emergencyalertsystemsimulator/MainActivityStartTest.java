/*
 * Starts MainActivity through the inherited setup and checks what it loaded: the WebView's start
 * page, the bridge, a Unity BannerView as the first child of the UnityAdView container, and that
 * each of the 99 mapped raw sounds opens as a RIFF file.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;

import com.unity3d.services.banners.BannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

// Starts the app and prints what it loaded (the README's start command runs this)
public class MainActivityStartTest extends AppTestBase {

    @Test
    public void startsWithPageBridgeBannerAndSounds() throws Exception {
        ShadowWebView webView = shadowOf(activity.myWebView);
        assertEquals("file:android_asset/webpage/index.html", webView.getLastLoadedUrl());
        assertNotNull(bridge);
        RelativeLayout bannerContainer = activity.findViewById(R.id.UnityAdView);
        // Exact class equality, so a subclass of BannerView would fail.
        assertEquals(BannerView.class, bannerContainer.getChildAt(0).getClass());

        assertEquals(99, activity.mapOfSounds.size());
        for (int sound : activity.mapOfSounds.values()) {
            try (InputStream in = activity.getResources().openRawResource(sound)) {
                // A WAV file begins with the four ASCII bytes "RIFF", so this checks that each
                // resource id opens a real WAV.
                assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
            }
        }

        System.out.println("MainActivity started: loaded " + webView.getLastLoadedUrl()
                + ", bridge Android = " + bridge.getClass().getName()
                + ", Unity banner in UnityAdView, " + activity.mapOfSounds.size() + " raw sounds open");
    }
}
