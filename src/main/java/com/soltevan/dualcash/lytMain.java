/*
 * Dashboard fragment that reads the stored user id, binds ten counter labels and ten cards, and
 * starts two background POST requests as soon as its view is built. The first request decides
 * whether the daily-task banner shows, and the second fills the counters. Both go through the
 * inner connection task, which copies the fragment's conType and conURL when it is constructed, so
 * those fields must be set right before each task is created. Replies are read line by line,
 * joined back together with ArrayList.toString, and then either matched against fixed markers or
 * split on <br>. One marker, in either reply, wipes the stored preferences and opens actLogin.
 */
package com.soltevan.dualcash;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

public class lytMain extends Fragment implements View.OnClickListener{
    View mainView;
    TextView strTaskAval, todayEarning, todayDailyTask, todayVideo1, todayVideo2, lifetimeEarning, lifetimeReferral, lifetimeGift, lifetimeDailyTask, lifetimeVideo1, lifetimeVideo2;
    CardView cdStartEarning, cdStartDailyTask, cdStartChallenge1, cdStartChallenge2, cdEarnCoin, cdReferralCoin, cdGiftCoin, cdTotalDailyTask, cdVideo1, cdVideo2;
    /**
     * txtUserId is null when dCashPref has no userId; conURL and conType are scratch values for
     * the next connection task to pick up.
     */
    String txtUserId,conURL,conType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.lyt_main, container, false);
        // Same preference file that the marker branches in onPostExecute clear, so after such a
        // clear this lookup returns null.
        SharedPreferences prefGetUser = getActivity().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
        txtUserId =prefGetUser.getString("userId",null);

        strTaskAval  = mainView.findViewById(R.id.strTaskAval);
        // Both the banner text and the daily-task card open actDailyTask; the banner's visibility
        // is changed later by the checkTask reply.
        strTaskAval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iTask = new Intent(getActivity(), actDailyTask.class);
                startActivity(iTask);

            }
        });

        todayEarning = mainView.findViewById(R.id.todayEarning);
        todayDailyTask = mainView.findViewById(R.id.todayDailyTask);
        todayVideo1 = mainView.findViewById(R.id.todayVideo1);
        todayVideo2 = mainView.findViewById(R.id.todayVideo2);

        lifetimeEarning = mainView.findViewById(R.id.lifetimeEarning);
        lifetimeReferral = mainView.findViewById(R.id.lifetimeReferral);
        lifetimeGift = mainView.findViewById(R.id.lifetimeGift);
        lifetimeDailyTask = mainView.findViewById(R.id.lifetimeDailyTask);
        lifetimeVideo1 = mainView.findViewById(R.id.lifetimeVideo1);
        lifetimeVideo2 = mainView.findViewById(R.id.lifetimeVideo2);




        // The start cards open activities, while the info cards from cdEarnCoin on only show a
        // toast describing the counter they hold.
        cdStartEarning = mainView.findViewById(R.id.cdStartEarning);
        cdStartEarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "The Amount of Request for Withdrawal", Toast.LENGTH_SHORT).show();
            }
        });
        cdStartDailyTask = mainView.findViewById(R.id.cdStartDailyTask);
        cdStartDailyTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itask = new Intent(getActivity(), actDailyTask.class);
                startActivity(itask);
            }
        });
        cdStartChallenge1 = mainView.findViewById(R.id.cdStartChallenge1);
        cdStartChallenge1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iChallenge = new Intent(getActivity(), actChallenge.class);
                startActivity(iChallenge);
            }
        });
        // Both challenge cards start the same actChallenge with no extras, so nothing in the
        // intent tells which card was tapped.
        cdStartChallenge2 = mainView.findViewById(R.id.cdStartChallenge2);
        cdStartChallenge2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iChallenges =new Intent(getActivity(), actChallenge.class);
                startActivity(iChallenges);
            }
        });
        cdEarnCoin = mainView.findViewById(R.id.cdEarnCoin);
        cdEarnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Total Earned Coins in Balance", Toast.LENGTH_SHORT).show();
            }
        });
        cdReferralCoin = mainView.findViewById(R.id.cdReferralCoin);
        cdReferralCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Total Referral Coins in Balance", Toast.LENGTH_SHORT).show();
            }
        });
        cdGiftCoin = mainView.findViewById(R.id.cdGiftCoin);
        cdGiftCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Total Gift Coins in Balance", Toast.LENGTH_SHORT).show();
            }
        });
        cdTotalDailyTask = mainView.findViewById(R.id.cdTotalDailyTask);
        cdTotalDailyTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "No. of Daily Task Completed Lifetime", Toast.LENGTH_SHORT).show();
            }
        });
        cdVideo1 = mainView.findViewById(R.id.cdVideo1);
        cdVideo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "No. of Video Challenge 1 Completed Lifetime", Toast.LENGTH_SHORT).show();
            }
        });
        cdVideo2 = mainView.findViewById(R.id.cdVideo2);
        cdVideo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "No. of Video Challenge 2 Completed Lifetime", Toast.LENGTH_SHORT).show();
            }
        });

        // Each pair of assignments must come before its own constructor call, because the task
        // copies conType and conURL in its field initializers and the next pair overwrites them
        // right away.
        conType = "checkTask";
        conURL = "https://service.example/dailyTask.php";
        // doInBackground takes the request type from params[0] and the user id from the txtUserId
        // field.
        new connection(getContext()).execute(conType, txtUserId);

        conType = "getDashBoard";
        conURL = "https://service.example/getDashBoard.php";
        // onPostExecute branches on each task's own requestType, not on the shared conType, which
        // by then always holds the second value.
        new connection(getContext()).execute(conType, txtUserId);

        return mainView;
    }

    @Override
    public void onClick(View v) {
    }
    /**
     * Background POST task: it sends uId as a form field, collects every reply line into arrRes,
     * and hands the list to onPostExecute, or hands over null after a caught exception.
     */
    class connection extends AsyncTask<String, Void, ArrayList> {
        Context context;
        /**
         * Each task instance has its own list, so lines from the two dashboard requests are never
         * mixed.
         */
        ArrayList arrRes = new ArrayList();
        // Captured at creation, since the fragment fields are overwritten for the next request
        String requestUrl = conURL;
        String requestType = conType;

        connection(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList doInBackground(String... params) {
            // params[0] chooses the body: both known types send the same uId pair, and any other
            // type posts an empty body.
            String type = params[0];
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(requestUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String data = "";
                if (type.equals("checkTask")) {
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");
                }else if (type.equals("getDashBoard")) {
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");
                }
                // Closing the writer finishes the form body; getInputStream then waits for the
                // response and throws IOException for error statuses, which lands in the catch
                // below.
                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                // readLine strips line terminators, so each list entry is one reply line without
                // its break.
                while ((line = bufferedReader.readLine()) != null) {
                    arrRes.add(line);

                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                // An empty response body returns an empty list rather than null, and onPostExecute
                // then sees it as "[]".
                return arrRes;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on both the success path and the exception paths, so the connection is
                // released even when a read throws.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

            // Reached only after a caught exception; null is the failure signal that onPostExecute
            // checks first.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            //Screen Left before the Reply
            if (getActivity() == null)
                return;
            // Only a failed request gives null; an empty reply falls through to the type checks
            // and matches nothing.
            if (result == null) {
                Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Matching uses the toString of the whole list: a one-line reply X becomes "[X]", but
            // two lines X and Y become "[X, Y]" and match none of the markers. Any unmatched
            // checkTask reply leaves the banner as it was.
            if (requestType.equals("checkTask")) {
                if (result.toString().equals("[TA5KAVA1]")) {
                    strTaskAval.setVisibility(View.VISIBLE);
                } else if (result.toString().equals("[TA5KF1N5]")) {
                    strTaskAval.setVisibility(View.GONE);
                }else if (result.toString().equals("[L05071M3]")) {
                    strTaskAval.setVisibility(View.GONE);
                    // Clears every key in dCashPref, not just userId. commit writes synchronously
                    // before actLogin starts, and this fragment's activity is not finished here.
                    SharedPreferences pref = getContext().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    editor.commit();
                    Intent iLogin = new Intent(getActivity(),actLogin.class);
                    startActivity(iLogin);
                }
            }else if (requestType.equals("getDashBoard")) {
                // Tested before parsing so that this marker, which either request can return, is
                // never read as counters.
                if (result.toString().equals("[L05071M3]")) {
                    SharedPreferences pref = getContext().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    editor.commit();
                    Intent iLogin = new Intent(getActivity(),actLogin.class);
                    startActivity(iLogin);
                }else {
                    // A one-line reply "5<br>1<br>0<br>0<br>90<br>20<br>10<br>14<br>3<br>2"
                    // becomes "[5<br>...<br>2]", loses its brackets and splits into ten strings.
                    // Several reply lines are joined with ", " first, and brackets inside the data
                    // are removed too.
                    String[] str_info = result.toString().replace("[","").replace("]","").split("<br>");
                    // split without a limit drops trailing empty strings, so a reply ending in
                    // empty fields can fall below 10 and reach this toast; parts past the tenth
                    // are ignored.
                    if (str_info.length < 10) {
                        Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Indexes 0 to 3 fill today's counters and 4 to 9 the lifetime ones; the text
                    // is shown as received, with no numeric parsing.
                    todayEarning.setText(str_info[0]);
                    todayDailyTask.setText(str_info[1]);
                    todayVideo1.setText(str_info[2]);
                    todayVideo2.setText(str_info[3]);
                    lifetimeEarning.setText(str_info[4]);
                    lifetimeReferral.setText(str_info[5]);
                    lifetimeGift.setText(str_info[6]);
                    lifetimeDailyTask.setText(str_info[7]);
                    lifetimeVideo1.setText(str_info[8]);
                    lifetimeVideo2.setText(str_info[9]);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

}
