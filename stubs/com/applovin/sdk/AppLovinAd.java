/* Stand-in for the AppLovin SDK (no ad service exists here): a loaded ad. */
package com.applovin.sdk;

public interface AppLovinAd {
}
