/*
 * Hosts the app's main screen: one content frame whose fragment the click handlers swap, with home
 * shown first and the messages screen opened as an activity of its own.
 */
package com.soltevan.dualcash;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class actMain extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        // Only on a fresh start; after recreation the fragment manager restores the last shown
        // fragment, which adding home again would replace.
        if (savedInstanceState == null) {
            showFragment(new lytMain());
        }
    }

    public void showMain(View v) {
        showFragment(new lytMain());
    }

    public void showEarning(View v) {
        showFragment(new lytEarning());
    }

    public void showNetwork(View v) {
        showFragment(new lytNetwork());
    }

    public void showProfile(View v) {
        showFragment(new lytProfile());
    }

    public void showMess(View v) {
        Intent in = new Intent(this, actMess.class);
        startActivity(in);
    }

    void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.frmContent, fragment).commit();
    }
}
