/* Stand-in for the Heyzap SDK (no ad service exists here): no offer wall is ever shown. */
package com.heyzap.sdk.ads;

public class HeyzapAds {
    /** True when an open offer wall took the back press. */
    public static boolean onBackPressed() {
        return false;
    }
}
