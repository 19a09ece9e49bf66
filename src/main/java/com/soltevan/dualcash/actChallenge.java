/*
 * Runs two daily video-ad challenges for the logged-in user and asks a server to credit coins
 * after each one. On start it reads the saved user id, sending the user to login if there is none,
 * and the inner connection task posts getVideoTerm to fill both per-day counters from the reply.
 * The first button loads a Google rewarded video and posts setRewardVideo only if the reward
 * callback fired before the ad closed. The second button preloads an AppLovin incentivized ad and
 * posts setRewardVideo2 once that ad is hidden. Each reply code then updates a counter, shows a
 * toast, or clears the saved preferences and opens login.
 */
package com.soltevan.dualcash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.OfferWall;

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

public class actChallenge extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Kept so the anonymous AppLovin load listener can pass this activity to show().
     */
    Activity activity;
    AppLovinIncentivizedInterstitial myIncent;
    /**
     * Read from dCashPref in onCreate and sent as uId with every request.
     */
    String txtUserId;
    TextView strVideoChallenge,strVideoChallenge2;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Type of the next request. Each connection copies it when it is constructed, so this shared
     * field may be overwritten right after execute.
     */
    String conType;
    /**
     * The Loading Ad toast, kept so the load callbacks can cancel it as soon as an ad arrives.
     */
    Toast cancelAble;
    /**
     * Set to 1 by onRewarded, then read and reset in onRewardedVideoAdClosed, so credits are
     * requested only when the reward arrived before the close.
     */
    int giveReward = 0;
    /**
     * Is 1 when no Google load is in flight. showVideo sets it to 0 and the closed or failed
     * callbacks set it back to 1, so a second tap cannot start another load.
     */
    int canLoadAd = 1;
    /**
     * Google videos counted today; showVideo allows a load only while this is below 1. It is
     * filled from the server on start, raised on each load, and set to 30 when the server reports
     * the daily limit.
     */
    int videoTermGoogle = 0;
    /**
     * AppLovin videos counted today; the second button works only while this is below 30.
     */
    int videoTermAppLovin = 0;
    String AdSenseRewardedVideoAdId = "ca-app-pub-0000000000000000/0000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_challenge);
        activity=this;


        //Get User Id
        SharedPreferences dCashPref;
        dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
        txtUserId = dCashPref.getString("userId",null);
        // Without a saved id no request can be built, so the activity hands over to login and
        // returns before any ad setup.
        if(txtUserId==null) {
            startActivity(new Intent(this, actLogin.class));
            finish();
            return;
        }

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        strVideoChallenge = findViewById(R.id.strVideoChallenge);
        strVideoChallenge2 = findViewById(R.id.strVideoChallenge2);

        //Get videoTerm count
        conType = "getVideoTerm";
        // Runs in the background, so both counters stay 0 until the reply arrives.
        new connection(this).execute(conType,txtUserId);

        OfferWall.fetch("default");

        // One incentivized interstitial is reused by every press of the second button.
        myIncent = AppLovinIncentivizedInterstitial.create( this );

    }
    @Override
    public void onBackPressed() {
        //Back Button
        if (!HeyzapAds.onBackPressed()) {
            //Redirecting to Main Menu
            Intent myIntent = new Intent(this, actMain.class);
            // Runs only when the Heyzap SDK did not consume the back press. It opens the main menu
            // with a new intent rather than finishing this activity.
            startActivity(myIntent);
        }
    }
    private void loadRewardedVideoAd() {
        // The outcome arrives later in onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
        mRewardedVideoAd.loadAd(AdSenseRewardedVideoAdId, new AdRequest.Builder().build());
    }

    /**
     * Counts the video as taken when it loads, not when it is finished, so a later tap in the same
     * session is refused. It then hides the loading toast and shows the ad at once.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        //Count the Video Watched Today
        videoTermGoogle++;

        cancelAble.cancel();

        mRewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
        // The button is re-enabled only once playback begins, so it stays off while the ad loads.
        strVideoChallenge.setEnabled(true);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Only a reward received during this ad leads to a credit request. Both branches reset the
        // flag, so the next ad starts clean.
        if (giveReward == 1) {
            giveReward=0;

            //Ask for Credits
            conType="setRewardVideo";
            new connection(this).execute(conType,txtUserId);
        } else {
            giveReward=0;
            Toast.makeText(this, "You Failed the Challenge :(", Toast.LENGTH_SHORT).show();
        }

        // Closing ends the ad cycle, so a new load may be started.
        canLoadAd=1;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The credit request waits until the ad closes; onRewardedVideoAdClosed sends it.
        giveReward=1;
        Toast.makeText(this, "You May Close the Ad Now :)", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // A failed load frees both the button and the load guard so the user can retry.
        // videoTermGoogle is not raised because it counts only loaded ads.
        strVideoChallenge.setEnabled(true);
        canLoadAd=1;
        Toast.makeText(this, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }


    public void showVideo (View v)
    {
        //Disabling Button
        strVideoChallenge.setEnabled(false);

        //Only Once a Day
        if(videoTermGoogle < 1) {
            // A load already in flight makes the tap show an error toast instead of loading again.
            // In that case the button stays disabled until the pending load's callback re-enables
            // it.
            if (canLoadAd == 1) {
                loadRewardedVideoAd();
                canLoadAd=0;
                // Built here but shown below; onRewardedVideoAdLoaded cancels it once the ad is
                // ready.
                cancelAble = Toast.makeText(this, "Loading Ad...", Toast.LENGTH_LONG);
            }
            else
                cancelAble = Toast.makeText(this, "Something is Not Right!", Toast.LENGTH_LONG);
            cancelAble.show();

        }
        else
        {
            Toast.makeText(this, "You cannot Take this Challenge more than Once in a Day!", Toast.LENGTH_SHORT).show();

            // Re-enabled here because no ad callback will run to do it.
            strVideoChallenge.setEnabled(true);
        }
    }
    public void showVideo2 (View v)
    {
        //Disabling Button
        strVideoChallenge2.setEnabled(false);

        // This challenge needs no in-flight guard, because the button stays disabled until the ad
        // is displayed or the load fails.
        if(videoTermAppLovin < 30) {
            cancelAble = Toast.makeText(this, "Loading Ad...", Toast.LENGTH_LONG);
            cancelAble.show();
            myIncent.preload( new AppLovinAdLoadListener()
            {
                @Override
                public void adReceived(final AppLovinAd ad) {

                    cancelAble.cancel();

                    // Null is passed for the video and click listeners, so the credit request
                    // below is sent whenever the ad is hidden, however it was closed.
                    myIncent.show(activity, null, null, new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            strVideoChallenge2.setEnabled(true);
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            //Count the Video Watched Today
                            videoTermAppLovin++;

                            //Ask for Credits
                            conType="setRewardVideo2";
                            // The counter is raised before the reply comes, so 29 becomes 30 and
                            // the next tap is refused even if this request fails.
                            // actChallenge.this is needed because this refers to the anonymous
                            // listener here.
                            new connection(actChallenge.this).execute(conType,txtUserId);
                        }
                    });

                }
                @Override
                public void failedToReceiveAd(final int errorCode) {
                    Toast.makeText(actChallenge.this, "Failed to Load Ad! Try Again", Toast.LENGTH_SHORT).show();
                    // Nothing was counted, so only the button is restored.
                    strVideoChallenge2.setEnabled(true);
                }
            });
        }
        else
        {
            Toast.makeText(this, "You cannot Take this Challenge more than 30 Times in a Day!", Toast.LENGTH_SHORT).show();

            strVideoChallenge2.setEnabled(true);
        }
    }

    //All the Function Related to Connection
    class connection extends AsyncTask<String, Void, ArrayList> {
        /**
         * Used for the toasts in onPostExecute.
         */
        Context context;
        /**
         * Lines of the reply, one entry per line read.
         */
        ArrayList arrRes = new ArrayList();
        //This Request's Type, as the Activity's is Overwritten by the Next Request
        String conType = actChallenge.this.conType;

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
            // params[0] is the request type and chooses the form body. params[1] is not read; the
            // body takes the user id from txtUserId.
            String type = params[0];
            String data = "", line="";
            BufferedReader bufferedReader;
            HttpURLConnection httpURLConnection = null;
            try {
                // Every request type posts to this one endpoint; only the form body differs.
                URL url = new URL("https://api.example/setChallengeData.php");
                //Making the Link Connection
                httpURLConnection = (HttpURLConnection) url.openConnection();
                //Input and Output Set
                httpURLConnection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream so the form body can be sent with
                // the POST.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                //Doing Function for Different Purpose.

                /*

                IF YOU WANT TO ADD A NEW CONNECTION TYPE, PLEASE ADD AN IF STATMENT HERE.

                */

                if(type.equals("setRewardVideo")){
                    //Send User Id
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // The form body has the form uId=<id>&rewardVideo=1. The value 1 marks the
                    // Google video, and 2 in the next branch marks the AppLovin one.
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8")+"&"+
                            URLEncoder.encode("rewardVideo", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                }
                else if(type.equals("setRewardVideo2")){
                    //Send User Id
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8")+"&"+
                            URLEncoder.encode("rewardVideo", "UTF-8") + "=" + URLEncoder.encode("2", "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                }
                else if(type.equals("getVideoTerm")){
                    //Send User Id
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Only the id is sent; the reply carries both day counts.
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                }
                //Getting
                InputStream inputStream = httpURLConnection.getInputStream();
                // Reading the input stream waits for the response, and each line becomes one list
                // entry.
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                while ((line = bufferedReader.readLine()) != null) {
                    arrRes.add(line);
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                // Returned on success, even when the reply is empty.
                return arrRes;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection is also closed after an exception.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            // Reached only after an exception; onPostExecute treats null as a failed connection.
            return null;
        } //Connection Main Work

        //Connection Completed and Handling the Command
        @Override
        protected void onPostExecute(ArrayList result) {
            //Connection Failed
            if (result == null) {
                Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Uses the type copied at construction, so a newer request started meanwhile cannot
            // change how this reply is read. Replies are compared through ArrayList.toString,
            // which wraps the lines in brackets and joins them with a comma and space. A one-line
            // reply R therefore compares as [R].
            if (conType.equals("setRewardVideo")) {
                if (result.toString().equals("[5U55FU11]"))
                    Toast.makeText(context, "50 Coins are Credited to Your Account!", Toast.LENGTH_SHORT).show();
                else if (result.toString().equals("[50M3W3NT]"))
                    Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                else if (result.toString().equals("[ALREDY01]")) {
                    // Any value of 1 or more makes showVideo refuse further taps for this session.
                    videoTermGoogle=30;
                    Toast.makeText(context, "Cannot Complete this Task more than Once a Day!", Toast.LENGTH_SHORT).show();
                }
                else if (result.toString().equals("[L05071M3]")) {
                    // Clears every saved preference, including userId, so the next start of this
                    // activity also redirects to login.
                    SharedPreferences.Editor editor;
                    SharedPreferences dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    editor = dCashPref.edit();

                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(actChallenge.this, actLogin.class);
                    startActivity(intent);
                }
            }
            else if (conType.equals("setRewardVideo2")) {
                if (result.toString().equals("[5U55FU11]"))
                    Toast.makeText(context, "20 Coins are Credited to Your Account!", Toast.LENGTH_SHORT).show();
                else if (result.toString().equals("[50M3W3NT]"))
                    Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                else if (result.toString().equals("[ALREDY30]")) {
                    // Matches the limit checked in showVideo2, so further taps are refused without
                    // a server call.
                    videoTermAppLovin=30;
                    Toast.makeText(context, "Cannot Complete this Task more than 30 Times a Day!", Toast.LENGTH_SHORT).show();
                }
                else if (result.toString().equals("[L05071M3]")) {
                    SharedPreferences.Editor editor;
                    SharedPreferences dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    editor = dCashPref.edit();

                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(actChallenge.this, actLogin.class);
                    startActivity(intent);
                }
            }
            else if (conType.equals("getVideoTerm")) {
                if (result.toString().equals("[L05071M3]")) {
                    SharedPreferences.Editor editor;
                    SharedPreferences dCashPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    editor = dCashPref.edit();

                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(actChallenge.this, actLogin.class);
                    startActivity(intent);
                }
                else if (result.toString().contains("<br>"))
                {
                    String arrTmp[] = result.toString().replace("[", "").replace("]", "").split("<br>");
                    videoTermGoogle = Integer.parseInt(arrTmp[0]);
                    videoTermAppLovin = Integer.parseInt(arrTmp[1]);
                }
            }
        } //Connection Completed and Handling the Command
    } //Connection
} //Activity End
