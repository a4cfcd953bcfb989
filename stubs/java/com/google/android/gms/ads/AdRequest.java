/*
 * The Builder offers only build(), unlike the SDK's.
 */
package com.google.android.gms.ads;

/**
 * Plain stand-in for an ad request of the Google Mobile Ads SDK: it carries nothing.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
