/* Stand-in for the AppLovin SDK (no ad service exists here): told when an ad has loaded. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
