package com.seltara.cms.emergencyalertsystemsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.RelativeLayout;

import com.unity3d.services.banners.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Map;

// Starts the app as Android does and prints what it loaded (the README's start command runs this)
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void startsWithPageBridgeBannerAndSounds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowWebView webView = shadowOf(activity.myWebView);
        assertEquals("file:android_asset/webpage/index.html", webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("Android"));
        RelativeLayout bannerContainer = activity.findViewById(R.id.UnityAdView);
        assertEquals(BannerView.class, bannerContainer.getChildAt(0).getClass());

        assertEquals(99, activity.mapOfSounds.size());
        for (Map.Entry<String, Integer> sound : activity.mapOfSounds.entrySet()) {
            try (InputStream in = activity.getResources().openRawResource(sound.getValue())) {
                assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
            }
        }
        assertEquals(MediaPlayer.class, activity.mediaPlayer.getClass());

        System.out.println("MainActivity started: loaded " + webView.getLastLoadedUrl()
                + ", bridge Android = " + webView.getJavascriptInterface("Android").getClass().getName()
                + ", Unity banner in UnityAdView, " + activity.mapOfSounds.size() + " raw sounds open");
    }
}
