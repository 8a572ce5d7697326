/*
 * Unlike Unity's banner, load fetches no ad and reports failure to the listener at once.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.view.View;

/** Stand-in for the Unity banner: an empty view whose ad never loads; the failure reaches its listener. */
public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);
    }

    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        listener.onBannerFailedToLoad(this, new BannerErrorInfo("No ad service in this build"));
    }
}
