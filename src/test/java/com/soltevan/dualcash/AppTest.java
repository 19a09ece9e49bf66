/*
 * Shared base for the screen tests: it starts the backend before each test and gives helpers that
 * type, click, follow started screens and read texts, lists and toasts under Robolectric. Screens
 * run on the main looper, so each helper that acts idles it afterwards to let posted replies land
 * before the next assertion. Members are set up by posting straight to the backend's pages, and
 * the logged-in user id sits in the shared preferences the screens read.
 */
package com.soltevan.dualcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ads.AdScreen;
import backend.Backend;

/** Runs the screens against the backend stand-in, as a user would: typing, clicking, reading. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A member signed up through the backend's pages. */
    static class Member {
        /**
         * pass is the same for every member; member() fills the other fields.
         */
        String id, email, mob, pass = "secret1";
    }

    @Before
    public void startBackend() throws Exception {
        // The backend starts before each test, and the two flags are cleared because a test that
        // fails midway may leave them set.
        Backend.start();
        Backend.down = false;
        AdScreen.noFill = false;
        // Each request answers before the next step, as the screens' replies are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; idling then runs the
        // replies its requests post.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen that the app started last, which must be the one given, opened. */
    static <T extends Activity> T follow(Class<T> screen) {
        // Robolectric only records started activities, so the intent is taken from that queue,
        // checked and opened here; with none started, the call on a null intent fails.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    /** Clicks a view that the user can click: shown and enabled. */
    static void click(View view) {
        // A hidden or disabled view fails the test instead of being clicked.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** The shown view whose text is the one given. */
    static View find(View view, String text) {
        // Depth-first search where the first match wins; views that are not shown are skipped, and
        // null comes back when nothing matches.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void clickText(Activity screen, String text) {
        click(find(screen.getWindow().getDecorView(), text));
    }

    /** Clicks the link in a text. */
    static void clickLink(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
        idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of views, between bars. */
    static String texts(Activity screen, int... ids) {
        StringBuilder all = new StringBuilder();
        for (int id : ids) {
            // For example, two views reading 100 and 1 give 100|1.
            all.append(all.length() == 0 ? "" : "|").append(text(screen, id));
        }
        return all.toString();
    }

    /** The rows of a list. */
    static String rows(Activity screen, int id) {
        ListAdapter rows = ((ListView) screen.findViewById(id)).getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            all.append(i == 0 ? "" : "|").append(rows.getItem(i));
        }
        return all.toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String userId() {
        return app().getSharedPreferences("dCashPref", 0).getString("userId", null);
    }

    static void logIn(String userId) {
        // commit writes before returning, so a screen opened next reads the id.
        app().getSharedPreferences("dCashPref", 0).edit().putString("userId", userId).commit();
    }

    /** A page's reply to a form of names and values. */
    static String post(String page, String... form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("https://api.example/" + page).openConnection();
        con.setDoOutput(true);
        StringBuilder data = new StringBuilder();
        // The form alternates names and values; only values are URL-encoded, names go in as
        // written, and an odd count fails on the missing value.
        for (int i = 0; i < form.length; i += 2) {
            data.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        con.getOutputStream().write(data.toString().getBytes(StandardCharsets.UTF_8));
        // The reply is decoded as ISO-8859-1, one char per byte.
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    static Member member(String first) throws IOException {
        Member m = new Member();
        // Ten digits starting with 9: a nanoTime remainder of 123456789 gives 9123456789, so two
        // members differ unless their remainders match.
        m.mob = String.valueOf(9000000000L + System.nanoTime() % 1000000000L);
        m.email = first.toLowerCase() + m.mob + "@mail.example";
        // The first post queues a code in the outbox under the mobile number; the second sends the
        // full form with that code and replies with the new member's id.
        post("signup.php", "mob", m.mob, "email", m.email);
        m.id = post("signup.php", "fname", first, "lname", "Rao", "email", m.email, "pass", m.pass, "mob", m.mob,
                "gender", "F", "dob", "2001-02-03", "age", "25", "city", "Pune", "state", "MH", "otp", Backend.outbox.get(m.mob));
        return m;
    }

    static String code(Member m) throws IOException {
        // The referral code is the part of the profile reply before the first equals sign.
        return post("getProfileData.php", "uId", m.id).split("=")[0];
    }

    static void refer(Member referred, Member referrer) throws IOException {
        // Redeems the referrer's code for the referred member.
        post("chkReferalCode.php", "refCode", code(referrer), "userId", referred.id);
    }

    /** A member with 750 coins earned today, 100 gift coins and 100 referral coins a friend. */
    static Member earner(String first, int friends) throws IOException {
        Member m = member(first);
        refer(m, member("Giver"));
        for (int i = 0; i < friends; i++) {
            refer(member("Friend"), m);
        }
        // The daily task adds 100 coins, video one 50 and thirty video twos 20 each: 100 + 50 +
        // 600 = 750.
        post("dailyTask.php", "uId", m.id, "markComp", "1");
        post("setChallengeData.php", "uId", m.id, "rewardVideo", "1");
        for (int i = 0; i < 30; i++) {
            post("setChallengeData.php", "uId", m.id, "rewardVideo", "2");
        }
        return m;
    }
}
