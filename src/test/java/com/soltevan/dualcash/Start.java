/*
 * Opens the app's launcher activity the way the system would and prints the visible text of its
 * screen depth first, one line per field, button or label.
 */
package com.soltevan.dualcash;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command, kept out of the test run: opens the manifest's launcher activity
 * under Robolectric, with the backend stand-in answering, and prints what its screen shows.
 */
public class Start extends AppTest {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The class comes from the manifest's launch intent, so the cast assumes it is an
        // Activity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = open((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    static void print(View view) {
        // A hidden view is skipped together with everything inside it.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button extend TextView, so they are checked first; fields print as [hint:
        // text], buttons in parentheses, and empty labels not at all.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println("(" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
