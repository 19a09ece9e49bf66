/*
 * Stand-in for Google Mobile Ads (no ad service exists here): an interstitial that loads at once
 * (or fails while ads.AdScreen.noFill is set), opens when shown and stays on screen until the
 * user closes it (ads.AdScreen).
 */
package com.google.android.gms.ads;

import android.content.Context;

import ads.AdScreen;

public class InterstitialAd extends AdScreen {
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        later(() -> {
            if (noFill) {
                listener.onAdFailedToLoad(3);
                return;
            }
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        appear();
        listener.onAdOpened();
    }

    @Override
    protected void closed() {
        listener.onAdClosed();
    }

    @Override
    protected void leftApplication() {
        listener.onAdLeftApplication();
    }
}
