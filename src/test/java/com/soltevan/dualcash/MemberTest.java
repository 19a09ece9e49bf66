/*
 * Tests the signed-in screens: the main dashboard and its tabs, earnings and withdrawal, the
 * referral network, the profile and the messages. Each test builds members through the backend's
 * pages, stores one member's id as the logged-in user and reads what the screens show. A down
 * backend and a queued request executor check the error paths and late replies.
 */
package com.soltevan.dualcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

public class MemberTest extends AppTest {
    /**
     * Today's four figures, then the six lifetime ones, in the order the dashboard assertions list
     * them.
     */
    static final int[] DASHBOARD = {R.id.todayEarning, R.id.todayDailyTask, R.id.todayVideo1, R.id.todayVideo2, R.id.lifetimeEarning,
            R.id.lifetimeReferral, R.id.lifetimeGift, R.id.lifetimeDailyTask, R.id.lifetimeVideo1, R.id.lifetimeVideo2};

    /**
     * The id is stored before opening, since main loads the stored user's data.
     */
    static actMain home(Member m) {
        logIn(m.id);
        return open(actMain.class);
    }

    @Test
    public void mainScreenShowsTheDashboardAndLeadsToEachScreen() throws Exception {
        Member m = member("Nila");
        refer(m, member("Giver"));
        refer(member("Friend"), m);
        post("setChallengeData.php", "uId", m.id, "rewardVideo", "1");
        post("setChallengeData.php", "uId", m.id, "rewardVideo", "2");
        actMain screen = home(m);
        // Gift and referral coins give 100 each but count in neither earning total: today is 50
        // from video one plus 20 from video two, 70.
        assertEquals("70|0|1|1|70|100|100|0|1|1", texts(screen, DASHBOARD));
        assertTrue(shown(screen, R.id.strTaskAval));
        click(screen, R.id.strTaskAval);
        follow(actDailyTask.class);
        click(screen, R.id.cdStartDailyTask);
        follow(actDailyTask.class);
        click(screen, R.id.cdStartChallenge1);
        follow(actChallenge.class);
        click(screen, R.id.cdStartChallenge2);
        follow(actChallenge.class);
        // Some cards explain themselves with a toast instead of opening a screen.
        click(screen, R.id.cdGiftCoin);
        assertEquals("Total Gift Coins in Balance", toast());
        click(screen, R.id.cdVideo2);
        assertEquals("No. of Video Challenge 2 Completed Lifetime", toast());

        clickText(screen, "Earnings");
        assertTrue(shown(screen, R.id.txtCEarn));
        clickText(screen, "Network");
        assertTrue(shown(screen, R.id.txtReferalCode));
        clickText(screen, "Profile");
        assertTrue(shown(screen, R.id.txtFullName));
        clickText(screen, "Messages");
        // Backing out of messages starts main again.
        follow(actMess.class).onBackPressed();
        follow(actMain.class);
        clickText(screen, "Home");
        assertTrue(shown(screen, R.id.cdStartEarning));

        post("dailyTask.php", "uId", m.id, "markComp", "1");
        screen = home(m);
        // The daily task adds 100, so both earnings read 170 and the task link hides.
        assertEquals("170|1|1|1|170|100|100|1|1|1", texts(screen, DASHBOARD));
        assertFalse(shown(screen, R.id.strTaskAval));
    }

    @Test
    public void earningsShowTheBalancesAndLetOnlyAThousandCoinsWithdraw() throws Exception {
        Member m = earner("Tara", 1);
        actMain screen = home(m);
        clickText(screen, "Earnings");
        // One friend gives 100 referral coins, next to 100 gift and 750 earned: 950 in all. The
        // last figure counts earned coins only, 750 at 100 coins to a rupee.
        assertEquals("750|100|100|950|Rs. 7.5/-", texts(screen, R.id.txtEarning, R.id.txtReferal, R.id.txtGifts, R.id.txtCEarn, R.id.txtLifeEarning));
        click(screen, R.id.btnShowMore);
        // Show more toggles the details, which start open.
        assertFalse(shown(screen, R.id.lyMoreDet));
        click(screen, R.id.btnShowMore);
        assertTrue(shown(screen, R.id.lyMoreDet));
        click(screen, R.id.btnWithdraw);
        assertEquals("You must atleast have 1000 Coins to Withdraw!", toast());
        // Below 1000 coins no screen is started.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A second friend brings the total to 1050.
        refer(member("Friend"), m);
        clickText(screen, "Earnings");
        assertEquals("1050", text(screen, R.id.txtCEarn));
        click(screen, R.id.btnWithdraw);
        follow(actWithdrawal.class);
    }

    /**
     * Opens withdrawal, picks a platform by its label, enters the account and sends it, leaving
     * the screen on the amount step.
     */
    static actWithdrawal chooseAccount(String account) {
        actWithdrawal screen = open(actWithdrawal.class);
        clickText(screen, "PayTM");
        type(screen, R.id.txtAccountId, account);
        click(screen, R.id.btnSendId);
        return screen;
    }

    @Test
    public void withdrawalRecordsAPendingRequestAndTakesTheCoins() throws Exception {
        // Seven friends: 750 + 700 + 100 = 1550 coins.
        logIn(earner("Gita", 7).id);
        actWithdrawal screen = open(actWithdrawal.class);
        assertEquals("Total Available Coins: 1550", text(screen, R.id.strAvalCoins));
        // The account field opens only once a platform is chosen.
        assertFalse(screen.findViewById(R.id.txtAccountId).isEnabled());
        clickText(screen, "UPI");
        assertTrue(screen.findViewById(R.id.txtAccountId).isEnabled());
        click(screen, R.id.btnSendId);
        assertEquals("Account Id Can't be Empty!", toast());
        click(chooseAccount("98765").findViewById(R.id.btnCancelWithdrawal));
        follow(actMain.class);

        screen = chooseAccount("98765");
        assertEquals("1000", text(screen, R.id.strCoinsWithdraw));
        // Amounts step by 500 from 1000; 2000 would pass 1550, so the second step is refused and
        // the amount stays.
        click(screen, R.id.strIncreaseCoins);
        assertEquals("1500", text(screen, R.id.strCoinsWithdraw));
        click(screen, R.id.strIncreaseCoins);
        assertEquals("You don't have Enough Coins!", toast());
        assertEquals("1500", text(screen, R.id.strCoinsWithdraw));
        click(screen, R.id.btnReqWithdrawal);
        assertTrue(text(screen, R.id.strPPI).startsWith("Your Request has been Sent!"));
        click(screen, R.id.btnGotoMenu);
        actMain main = follow(actMain.class);
        clickText(main, "Earnings");
        // 1550 less 1500 leaves 50, which shows under gifts, with earned and referral coins
        // emptied.
        assertEquals("0|0|50|50", texts(main, R.id.txtEarning, R.id.txtReferal, R.id.txtGifts, R.id.txtCEarn));
        assertEquals("1500 Coins to PayTM 98765: Pending", rows(main, R.id.liWithHistory));
        clickText(main, "Messages");
        assertTrue(rows(follow(actMess.class), R.id.lstMess).endsWith("|Your Request to Withdraw 1500 Coins to PayTM 98765 is Under Process."));

        screen = open(actWithdrawal.class);
        // While a request is pending, the platforms are hidden.
        assertEquals("You Already have a Transaction Request Under Process!", text(screen, R.id.strAvalCoins));
        assertFalse(shown(screen, R.id.svPlatforms));
        logIn(member("Poor").id);
        screen = open(actWithdrawal.class);
        // A member with no coins is stopped before choosing an account.
        assertEquals("You must at least have 1000 Coins to Request a Withdrawal!", text(screen, R.id.strAvalCoins));
        assertFalse(shown(screen, R.id.txtAccountId));
    }

    @Test
    public void networkShowsTheCodeAndTheMembersWhoUsedIt() throws Exception {
        Member m = member("Hari"), a = member("Anu"), b = member("Bala");
        refer(a, m);
        refer(b, m);
        actMain screen = home(m);
        clickText(screen, "Network");
        assertEquals("Your Referral Code: " + code(m) + "|2", texts(screen, R.id.txtReferalCode, R.id.txtNoRefral));
        // Referred members are listed by mobile number in the order they used the code.
        assertEquals(a.mob + "|" + b.mob, rows(screen, R.id.liReferedUser));
        click(screen, R.id.txtRefer);
        // Sharing goes through a chooser wrapping a send intent whose text ends with the code.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Welcome Bonus: " + code(m)));
    }

    @Test
    public void profileShowsTheMemberAsSignedUp() throws Exception {
        Member m = member("Zoya");
        refer(m, member("Kabir"));
        actMain screen = home(m);
        clickText(screen, "Profile");
        assertEquals("Zoya Rao|" + m.email + "|" + m.mob + "|F|2001-02-03|25|Pune|MH|Kabir Rao", texts(screen, R.id.txtFullName,
                R.id.txtUserEmail, R.id.txtUserMobile, R.id.txtUserGender, R.id.txtUserDob, R.id.txtUserAge, R.id.txtUserCity,
                R.id.txtUserState, R.id.txtUserReferer));

        clickText(screen = home(member("Noor")), "Profile");
        // A member nobody referred shows an empty referrer.
        assertEquals("Noor Rao|", texts(screen, R.id.txtFullName, R.id.txtUserReferer));
    }

    @Test
    public void aBackendThatIsDownLeavesEachScreenShowingAnError() throws Exception {
        Member m = member("Esha");
        logIn(m.id);
        Backend.down = true;
        actMain screen = open(actMain.class);
        assertEquals("Something Went Wrong!", toast());
        for (String tab : new String[]{"Earnings", "Network", "Profile"}) {
            // Clears the last toast so each tab's own error is the one read.
            ShadowToast.reset();
            clickText(screen, tab);
            assertEquals("Something Went Wrong!", toast());
        }
        open(actMess.class);
        assertEquals("Something Went Wrong!", toast());
        assertEquals("Something Went Wrong! Try Again", text(open(actWithdrawal.class), R.id.strAvalCoins));
        Backend.down = false;
        clickText(screen, "Home");
        // Home loads again once the backend answers, showing zeros for a member with no coins.
        assertEquals("0|0", texts(screen, R.id.todayEarning, R.id.lifetimeEarning));
    }

    @Test
    public void tabsLeftBeforeTheirRepliesArriveAreSkipped() throws Exception {
        actMain screen = home(member("Ila"));
        List<Runnable> requests = new ArrayList<>();
        // Requests are queued instead of run, so every tab is left before any reply arrives;
        // running them in order afterwards must still leave Home showing its own figures.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        for (String tab : new String[]{"Earnings", "Network", "Profile", "Home"}) {
            clickText(screen, tab);
        }
        while (!requests.isEmpty()) {
            requests.remove(0).run();
            idle();
        }
        assertEquals("0|0", texts(screen, R.id.todayEarning, R.id.lifetimeEarning));
    }

    @Test
    public void messagesListAndRefresh() throws Exception {
        Member m = earner("Ira", 3);
        logIn(m.id);
        actMess screen = open(actMess.class);
        assertEquals("Welcome Ira! Earn Coins with the Daily Task and the Video Challenges.", rows(screen, R.id.lstMess));
        // 1000 of the 1150 coins from three friends, posted straight to the backend; refresh must
        // then show the new message.
        post("withdrawal.php", "uId", m.id, "reqCoins", "1000", "reqMethod", "4", "accId", "ira@upi");
        clickText(screen, "Refresh");
        assertEquals("Checking for New Messages...", toast());
        assertTrue(rows(screen, R.id.lstMess).endsWith("|Your Request to Withdraw 1000 Coins to UPI ira@upi is Under Process."));
        // Back starts main.
        screen.onBackPressed();
        follow(actMain.class);
    }

    @Test
    public void anUnknownStoredUserIsLoggedOut() {
        // An id the backend never issued; opening messages clears it and starts login.
        logIn("999999");
        open(actMess.class);
        assertNull(userId());
        follow(actLogin.class);
    }
}
