/* Stand-in for the Heyzap SDK (no ad service exists here): an offer wall that has no offers. */
package com.heyzap.sdk.ads;

public class OfferWall {
    public static void fetch(String tag) {
    }
}
