/*
 * Stand-in for Google Mobile Ads (no ad service exists here): a rewarded video that loads at once
 * and, once shown, plays to its end before the user can close it (ads.AdScreen).
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

import ads.AdScreen;

public class RewardedVideoAd extends AdScreen {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        later(listener::onRewardedVideoAdLoaded);
    }

    public void show() {
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        later(() -> {
            listener.onRewarded(new RewardItem() {
            });
            listener.onRewardedVideoCompleted();
            appear();
        });
    }

    @Override
    protected void closed() {
        listener.onRewardedVideoAdClosed();
    }

    @Override
    protected void leftApplication() {
        listener.onRewardedVideoAdLeftApplication();
    }
}
