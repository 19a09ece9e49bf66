/* Stand-in for the AppLovin SDK (no ad service exists here): told when an ad shows and hides. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
