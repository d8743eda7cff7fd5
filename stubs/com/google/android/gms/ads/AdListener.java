package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's AdListener: told whether a banner loaded.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
