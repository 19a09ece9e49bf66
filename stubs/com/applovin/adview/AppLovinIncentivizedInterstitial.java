/*
 * Stand-in for the AppLovin SDK (no ad service exists here): an incentivized interstitial that
 * loads at once, is displayed when shown and hidden when the user closes it (ads.AdScreen).
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

import ads.AdScreen;

public class AppLovinIncentivizedInterstitial extends AdScreen {
    private final AppLovinAd ad = new AppLovinAd() {
    };
    private AppLovinAdDisplayListener displayListener;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(AppLovinAdLoadListener listener) {
        later(() -> listener.adReceived(ad));
    }

    /** The SDK's reward and playback listeners go in the middle; the app passes none. */
    public void show(Context context, Object rewardListener, Object playbackListener, AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
        appear();
        displayListener.adDisplayed(ad);
    }

    @Override
    protected void closed() {
        displayListener.adHidden(ad);
    }
}
