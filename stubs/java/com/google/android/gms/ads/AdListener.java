/*
 * Every callback is empty; subclasses override them.
 */
package com.google.android.gms.ads;

/**
 * Plain stand-in for the Google Mobile Ads SDK's listener of an ad's events.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
