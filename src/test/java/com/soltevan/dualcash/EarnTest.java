/*
 * Tests the earning screens: the daily task, which plays five steps of five ads and pays only when
 * the last ad is clicked and kept open, and the two video challenges with their daily limits. Ads
 * are driven through AdScreen, which gives the ad on screen, while AdScreen.noFill and
 * Backend.down make loads and requests fail. Earnings are checked both on the screens and in the
 * backend's earnings reply.
 */
package com.soltevan.dualcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ads.AdScreen;
import backend.Backend;

public class EarnTest extends AppTest {
    static void closeAd() {
        // onScreen() returns null when no ad shows, as the refused challenges assert, so this
        // needs an ad showing.
        AdScreen.onScreen().close();
        idle();
    }

    /** Starts the task and closes each ad of its five steps but the last, which stays on screen. */
    static void playToLastAd(actDailyTask screen) {
        // Twenty-four ads, with the button pressed at ads 0, 5, 10, 15 and 20; closing ad 23
        // leaves the fifth step's last ad, the twenty-fifth, showing.
        for (int ad = 0; ad < 24; ad++) {
            if (ad % 5 == 0) {
                click(screen, R.id.btnDoTask);
            }
            closeAd();
            if (ad == 0) {
                assertEquals("Loading Ad 2/5...", text(screen, R.id.strAdCounter));
            } else if (ad == 4) {
                assertEquals("Step 2", text(screen, R.id.btnDoTask));
            }
        }
        assertEquals("Click on this Ad and Wait for 60 Seconds!", toast());
    }

    @Test
    public void dailyTaskCreditsAHundredCoinsOnce() throws Exception {
        Member m = member("Devi");
        logIn(m.id);
        actDailyTask screen = open(actDailyTask.class);
        assertTrue(shown(screen, R.id.lytTask));
        assertFalse(shown(screen, R.id.lytNoTask));
        playToLastAd(screen);
        AdScreen.onScreen().click();
        // The wait runs in real time, so the loop sleeps and idles until the toast arrives,
        // failing after 90 seconds.
        for (long end = System.currentTimeMillis() + 90000; !"You can Close this Now!".equals(toast()); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
            idle();
        }
        closeAd();
        assertEquals("Task Complete!|100 Coins Added!", texts(screen, R.id.btnDoTask, R.id.strAdCounter));
        assertEquals("Coins Credited!", toast());

        // Reopened, the screen offers no task, and main counts one task and 100 coins.
        screen = open(actDailyTask.class);
        assertTrue(shown(screen, R.id.lytNoTask));
        assertFalse(shown(screen, R.id.lytTask));
        actMain main = open(actMain.class);
        assertEquals("100|1", texts(main, R.id.todayEarning, R.id.todayDailyTask));
        clickText(main, "Earnings");
        assertEquals("100", text(main, R.id.txtCEarn));
    }

    @Test
    public void dailyTaskFailsUnlessTheLastAdIsClickedAndKeptOpen() throws Exception {
        Member m = member("Omi");
        logIn(m.id);
        actDailyTask screen = open(actDailyTask.class);
        playToLastAd(screen);
        // Closing the last ad without clicking it fails the task.
        closeAd();
        assertEquals("Task Failed!", text(screen, R.id.btnDoTask));

        screen = open(actDailyTask.class);
        playToLastAd(screen);
        AdScreen.onScreen().click();
        closeAd();
        // The timer is cancelled so it cannot fire later; the early close has already failed the
        // task.
        screen.timer.cancel();
        assertEquals("Task Failed!", text(screen, R.id.btnDoTask));
        // A failed task stays available and pays nothing.
        assertTrue(shown(open(actDailyTask.class), R.id.lytTask));
        assertEquals("0<br>0<br>0<br>0", post("getEarningData.php", "uId", m.id));
    }

    @Test
    public void dailyTaskShowsFailedRequestsAndAdsAndLetsTheUserRetryOrLeave() throws Exception {
        logIn(member("Rhea").id);
        Backend.down = true;
        open(actDailyTask.class);
        assertEquals("Something Went Wrong!", toast());
        Backend.down = false;

        actDailyTask screen = open(actDailyTask.class);
        AdScreen.noFill = true;
        // noFill makes the ad load fail; after the link starts main, this screen still answers, so
        // the retry can run on it.
        click(screen, R.id.btnDoTask);
        assertEquals("Failed to Load Ad! Try Again", toast());
        click(screen, R.id.strGotoMM);
        follow(actMain.class);
        AdScreen.noFill = false;
        click(screen, R.id.btnDoTask);
        closeAd();
        assertEquals("Loading Ad 2/5...", text(screen, R.id.strAdCounter));
    }

    @Test
    public void videoChallengeOneCreditsFiftyCoinsOnceADay() throws Exception {
        Member m = member("Sia");
        logIn(m.id);
        // The second screen opens before the challenge is done, so it still offers it, and the
        // refusal comes from the backend after the ad.
        actChallenge screen = open(actChallenge.class), second = open(actChallenge.class);
        click(screen, R.id.strVideoChallenge);
        assertEquals("You May Close the Ad Now :)", toast());
        closeAd();
        assertEquals("50 Coins are Credited to Your Account!", toast());
        click(screen, R.id.strVideoChallenge);
        assertEquals("You cannot Take this Challenge more than Once in a Day!", toast());
        // A refused challenge shows no ad.
        assertNull(AdScreen.onScreen());

        click(second, R.id.strVideoChallenge);
        closeAd();
        assertEquals("Cannot Complete this Task more than Once a Day!", toast());
        // Only one 50-coin credit reaches the earnings reply.
        assertEquals("50<br>50<br>0<br>0", post("getEarningData.php", "uId", m.id));

        screen = open(actChallenge.class);
        Backend.down = true;
        click(screen, R.id.strVideoChallenge2);
        closeAd();
        assertEquals("Something Went Wrong!", toast());
    }

    @Test
    public void videoChallengeTwoCreditsTwentyCoinsThirtyTimesADay() throws Exception {
        Member m = member("Jai");
        logIn(m.id);
        actChallenge screen = open(actChallenge.class), second = open(actChallenge.class);
        for (int i = 0; i < 30; i++) {
            click(screen, R.id.strVideoChallenge2);
            closeAd();
            assertEquals("20 Coins are Credited to Your Account!", toast());
        }
        click(screen, R.id.strVideoChallenge2);
        assertEquals("You cannot Take this Challenge more than 30 Times in a Day!", toast());
        assertNull(AdScreen.onScreen());

        click(second, R.id.strVideoChallenge2);
        closeAd();
        assertEquals("Cannot Complete this Task more than 30 Times a Day!", toast());
        // Thirty credits of 20 make 600, and the extra ad from the second screen adds nothing.
        assertEquals("600<br>600<br>0<br>0", post("getEarningData.php", "uId", m.id));
    }
}
