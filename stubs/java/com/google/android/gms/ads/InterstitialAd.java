/*
 * onAdLoaded and onAdClosed run inside loadAd and show, before they return, where the SDK calls
 * back later.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for an interstitial ad of the Google Mobile Ads SDK, with no network: a load
 * succeeds at once with an empty ad, and showing it closes it at once.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void show() {
        if (loaded) {
            loaded = false;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }
}
