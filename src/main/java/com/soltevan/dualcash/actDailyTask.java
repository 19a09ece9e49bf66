/*
 * Runs a once-a-day task of five steps, each showing five interstitial ads, then asks a server to
 * mark it complete. On start the inner connection posts checkDailyTask, and the reply shows either
 * the task layout or the no-task layout. Each button press runs doTask, which chains ad loads
 * through one listener; adStep, adCounter and isDone hold the progress they share. On the fifth ad
 * of the fifth step the user must click and stay away while a countdown runs, and the end of that
 * countdown sets isDone. Only then does the final close post markComp.
 */
package com.soltevan.dualcash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class actDailyTask extends AppCompatActivity {
    /**
     * lytTask holds the steps and the button; lytNoTask replaces it when the server reports
     * today's task as done.
     */
    LinearLayout lytNoTask,lytTask;
    TextView strTaskName, strSteps, strAdCounter, strGotoMM;
    Button btnDoTask;
    private InterstitialAd mInterstitialAd;
    /**
     * adStep is the next step number. It is raised at the end of each doTask and reaches 6 after
     * the fifth step. adCounter is the ad within the current step, from 1 to 5. isDone becomes 1
     * when the countdown ends.
     */
    int adStep=1, adCounter=1, isDone=0;
    /**
     * Holds the current countdown toast so each tick can cancel the one before it.
     */
    private Toast messToast;
    String txtUserId, conType;
    String AdSenseInterstitialAdId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Seconds shown in the countdown; lowered by one on each tick.
     */
    int taskTimer = 60;
    /**
     * Drives the countdown. Once cancelled, a java.util.Timer cannot be scheduled again.
     */
    Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daily_task);

        //Get User Id
        SharedPreferences dCashPref;
        dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
        txtUserId = dCashPref.getString("userId",null);

        //Check if User has Done the Task Yet, today
        conType = "checkDailyTask";
        // Which layout becomes visible is decided when this reply reaches onPostExecute.
        new connection(this).execute(conType,txtUserId);

        mInterstitialAd = new InterstitialAd(this);
        // One interstitial is reused for all 25 ads, and each doTask call installs a fresh
        // listener on it.
        mInterstitialAd.setAdUnitId(AdSenseInterstitialAdId);
        lytTask = findViewById(R.id.lytTask);
        lytNoTask = findViewById(R.id.lytNoTask);

        strTaskName = findViewById(R.id.strTaskName);
        strSteps = findViewById(R.id.strSteps);
        strAdCounter = findViewById(R.id.strAdCounter);
        strGotoMM = findViewById(R.id.strGotoMM);

        btnDoTask = findViewById(R.id.btnDoTask);

        strTaskName.setText(Html.fromHtml("<u>Watch Ads & Earn Coins</u>"));
        strSteps.setText(Html.fromHtml("<b>10 Simple Steps to Complete Task</b><br><br>" +
                "1. Click on <i>Start Task</i> Button Below<br>" +
                "2. Close all Ads Prompted [<b>Don't Click on Any</b>]<br>" +
                "3. Click on <i>Step 2</i> Button<br>" +
                "4. Close all Ads Prompted [<b>Don't Click on Any</b>]<br>" +
                "5. Click on <i>Step 3</i> Button<br>" +
                "6. Close all Ads Prompted [<b>Don't Click on Any</b>]<br>" +
                "7. Click on <i>Step 4</i> Button<br>" +
                "8. Close all Ads Prompted [<b>Don't Click on Any</b>]<br>" +
                "9. Click on <i>Step 5</i> Button<br>" +
                "10. <b>Click on Last Ad</b> and Close Others" +
                "<br><br><u>Once Task is Finished Successfully, your Coins will be Credited</u>"));
    }
    @Override
    public void onBackPressed() {
        // Back is refused while a step or an ad is in progress; adStep 1 with adCounter 1 means
        // nothing has started. When isDone is 1, the default back handling runs regardless of
        // progress.
        if(adStep > 1 || adCounter > 1)
        {
            Toast.makeText(this, "Please Complete Your Task First!", Toast.LENGTH_SHORT).show();

        }
        else
            super.onBackPressed();
        if(isDone==1)
            super.onBackPressed();
    }

    public void doTask(View v)
    {
        // Stays disabled until this step's five ads have closed or a load fails, so a step cannot
        // be started twice.
        btnDoTask.setEnabled(false);
        btnDoTask.setText("Processing...");
        strGotoMM.setVisibility(View.GONE);

        btnDoTask.setBackgroundColor(Color.parseColor("#5bc0de"));//blue

        //Only 5 Steps of Ads
        if(adStep<=5) {
            // Loads the first ad of the step. onAdLoaded shows it, and each close loads the next
            // ad until five have been shown.
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Counts the ad just closed. adCounter runs 1 to 5, so the fifth close makes
                    // it 6 and ends the step.
                    adCounter++;
                    //Load the Next Ad of this Step
                    if (adCounter<=5) {
                        strAdCounter.setText("Loading Ad " + adCounter + "/5...");
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                    else
                    {
                        //When all the Ads are Shown Do, The Following Command
                        btnDoTask.setEnabled(true);
                        // adStep was already raised at the end of doTask, so after the first step
                        // this label reads Step 2.
                        btnDoTask.setText("Step "+adStep);
                        btnDoTask.setBackgroundColor(Color.parseColor("#008080"));
                        // Reset so the next step starts again at ad 1 and onBackPressed sees no ad
                        // in progress.
                        adCounter=1;
                        strAdCounter.setText("");

                        // True only after the fifth step, when doTask has raised adStep to 6.
                        if(adStep>5) {
                            btnDoTask.setEnabled(false);
                            //Last Ad was Clicked and Waited for
                            if(isDone==1) {
                                //Mark the Task Complete
                                conType="markComp";
                                // The server reply is handled in onPostExecute; the labels below
                                // are set without waiting for it.
                                new connection(getApplicationContext()).execute(conType,txtUserId);

                                btnDoTask.setText("Task Complete!");
                                strAdCounter.setText("100 Coins Added!");
                                btnDoTask.setBackgroundColor(Color.parseColor("#5cb85c")); //green

                                strGotoMM.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                btnDoTask.setText("Task Failed!");
                                strAdCounter.setText("Sorry, You didn't Completed your Task Correctly!");
                                btnDoTask.setBackgroundColor(Color.parseColor("#ff4d4d")); //red

                                 strGotoMM.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // Every load, whether first or later within a step, is shown as soon as it is
                // ready.
                @Override
                public void onAdLoaded() {
                    //Ads are Loaded
                    reAds();
                }
                // Undoes the raise made at the end of doTask, so the button offers the same step
                // again. For example, a failure during step 3 leaves adStep at 3 and the label at
                // Step 3.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    //Ad not Loaded, Let the User Retry this Step or Go to Main Menu
                    adStep--;
                    // The retried step starts again from its first ad.
                    adCounter=1;
                    strAdCounter.setText("");
                    btnDoTask.setEnabled(true);
                    btnDoTask.setText("Step "+adStep);
                    btnDoTask.setBackgroundColor(Color.parseColor("#008080"));
                    strGotoMM.setVisibility(View.VISIBLE);
                    Toast.makeText(actDailyTask.this, "Failed to Load Ad! Try Again", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onAdOpened()
                {
                    // Only the fifth ad of the fifth step asks to be clicked; by then adStep is 6.
                    if(adCounter==5 && adStep>5) {
                        messToast = Toast.makeText(actDailyTask.this, "Click on this Ad and Wait for 60 Seconds!", Toast.LENGTH_LONG);
                        messToast.show();
                    }
                    super.onAdOpened();
                }
                @Override
                public void onAdLeftApplication() {
                    // Only a click on the last ad starts the countdown, which ticks once a second
                    // on the timer's own thread with no initial delay. Clicks on other ads show a
                    // warning and change no state.
                    if(adCounter==5 && adStep>5) {
                        //Last Ad Clicked, Count Down Every Second
                        timer.scheduleAtFixedRate(new TimerTask() {
                            // This handler is created when the task is constructed here on the
                            // main thread, so it belongs to the main looper. As a result, showMess
                            // runs on the main thread, not on the timer thread.
                            private Handler updateUI = new Handler() {
                                @Override
                                public void dispatchMessage(Message msg) {
                                    super.dispatchMessage(msg);
                                    showMess();
                                }
                            };

                            @Override
                            public void run() {
                                try {

                                    // Only posts a message; the UI work happens in dispatchMessage
                                    // on the main thread.
                                    updateUI.sendEmptyMessage(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0, 1000);
                    }
                    else
                    {
                        Toast.makeText(actDailyTask.this, "You were Not Supposed to Click on This Ad!", Toast.LENGTH_SHORT).show();
                    }

                    super.onAdLeftApplication();
                }
                // Called once per tick: it replaces the previous toast with the remaining seconds,
                // then lowers taskTimer. Starting from 60, the ticks show 60 down to 2. The tick
                // that shows 2 lowers the value to 1, cancels the timer and sets isDone, about 58
                // seconds after the first tick.
                public void showMess(){
                    if(messToast!=null) {
                        messToast.cancel();
                    }
                    messToast = Toast.makeText(actDailyTask.this, "Stay Here for "+taskTimer+" Second(s)!", Toast.LENGTH_SHORT);
                    messToast.show();

                    taskTimer-=1;
                    if(taskTimer<=1)
                    {
                        //Successfully Completing Task!
                        timer.cancel();
                        messToast.cancel();
                        Toast.makeText(actDailyTask.this, "You can Close this Now!", Toast.LENGTH_LONG).show();

                        // Read in onAdClosed when the last ad closes, to choose between completion
                        // and failure.
                        isDone=1;
                    }


                }
            });

        }
        else
        {
            //Task Already Done
            Toast.makeText(this, "Task Already Finished!", Toast.LENGTH_SHORT).show();
        }

        // Raised after every call, including in the already-finished branch. A failed load lowers
        // it again in onAdFailedToLoad.
        adStep++;
    }
    @Override
    protected void onDestroy() {
        // Stops any countdown still running, so no tick reaches the activity after it is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }
    public void reAds()
    {
        // onAdLoaded calls this, so the ad is normally loaded; the else branch only shows a toast.
        if (mInterstitialAd.isLoaded())
        {
            mInterstitialAd.show();
        } else {
            Toast.makeText(this, "Ads are Still Being Loaded!", Toast.LENGTH_SHORT).show();
        }
    }

    public void gotoMainMenu(View v)
    {
        Intent intentMain = new Intent(this, actMain.class);
        startActivity(intentMain);
    }



    class connection extends AsyncTask<String, Void, ArrayList> {
        /**
         * Used only for toasts; the markComp request passes the application context here.
         */
        Context context;
        ArrayList arrRes = new ArrayList();

        //Connection Initialization
        connection(Context context) {
            this.context = context;
        } //Connection


        @Override
        protected void onPreExecute() {

        }  //Connection Start

        //Connection Progress
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        } //Connection Progress

        //Connection Main Work
        @Override
        protected ArrayList doInBackground(String... params) {
            // params[0] selects the form body. The user id comes from txtUserId, not from
            // params[1].
            String type = params[0];
            String data = "", line="";
            BufferedReader bufferedReader;
            HttpURLConnection httpURLConnection = null;
            try {
                // Both request types post to this endpoint.
                URL url = new URL("https://api.example/dailyTask.php");
                //Making the Link Connection
                httpURLConnection = (HttpURLConnection) url.openConnection();
                //Input and Output Set
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                //Doing Function for Different Purpose.

                /*

                IF YOU WANT TO ADD A NEW CONNECTION TYPE, PLEASE ADD AN IF STATMENT HERE.

                */

                if(type.equals("checkDailyTask")){
                    //Send User Id
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                }
                else if(type.equals("markComp")){
                    //Send User Id
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // The extra markComp=1 field separates the completion request from the
                    // availability check.
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8")+"&"+
                            URLEncoder.encode("markComp", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                }
                //Getting
                InputStream inputStream = httpURLConnection.getInputStream();
                // Each response line becomes one entry in arrRes.
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                while ((line = bufferedReader.readLine()) != null) {
                    arrRes.add(line);
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return arrRes;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection is also closed after an exception.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            // Null signals any failure to onPostExecute.
            return null;
        } //Connection Main Work

        //Connection Completed and Handling the Command
        @Override
        protected void onPostExecute(ArrayList result) {
            //Connection Failed
            if (result == null) {
                strAdCounter.setText("Something Went Wrong!");
                Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Reads the activity's current conType, not a copy taken at construction. Replies are
            // compared through ArrayList.toString, so a one-line reply R is matched as [R].
            if (conType.equals("checkDailyTask")) {
                if (result.toString().equals("[TA5KAVA1]")){
                    //Task Is Available
                    lytTask.setVisibility(View.VISIBLE);
                    lytNoTask.setVisibility(View.GONE);
                }
                else if (result.toString().equals("[TA5KF1N5]")){
                    //No Task for User, Please do the Task Tomorrow
                    lytNoTask.setVisibility(View.VISIBLE);
                    lytTask.setVisibility(View.GONE);
                }
                else if (result.toString().equals("[L05071M3]")) {
                    //Can't Find User
                    lytTask.setVisibility(View.GONE);
                    // Both layouts are hidden while the login screen opens.
                    lytNoTask.setVisibility(View.GONE);

                    SharedPreferences.Editor editor;
                    SharedPreferences dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    editor = dCashPref.edit();

                    // Clearing dCashPref removes the saved user id along with every other saved
                    // value.
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(actDailyTask.this, actLogin.class);
                    startActivity(intent);
                }
            }
            else if (conType.equals("markComp")) {
                if (result.toString().equals("[L05071M3]")) {
                    //Can't Find User
                    SharedPreferences.Editor editor;
                    SharedPreferences dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    editor = dCashPref.edit();

                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(actDailyTask.this, actLogin.class);
                    startActivity(intent);
                }
                else
                {
                    // Any reply other than the logout code, including an unexpected one, shows
                    // this toast.
                    Toast.makeText(context, "Coins Credited!", Toast.LENGTH_SHORT).show();
                }
            }
        } //Connection Completed and Handling the Command
    } //Connection Main
} //Activity End
