/*
 * Stand-in shared by the ad SDK stand-ins (no ad service exists here): the one full-screen ad on
 * screen, which a run or a test closes or clicks as the user would. Loads answer on the main looper.
 */
package ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdScreen {
    private static AdScreen onScreen;
    /** While true, interstitial loads fail as with no network or no ad to fill. */
    public static boolean noFill;

    /** The ad on screen, or null when none is. */
    public static AdScreen onScreen() {
        return onScreen;
    }

    /** The user closes the ad on screen. */
    public void close() {
        onScreen = null;
        closed();
    }

    /** The user clicks the ad on screen, which leaves the app; the ad stays on screen. */
    public void click() {
        leftApplication();
    }

    protected void appear() {
        onScreen = this;
    }

    protected abstract void closed();

    protected void leftApplication() {
    }

    protected static void later(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
