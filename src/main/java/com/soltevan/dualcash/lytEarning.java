/*
 * Shows a user's earnings in a fragment. On view creation it reads the stored user id and chains
 * two POST requests to the earnings endpoint, first for totals and then for withdrawal history.
 * onPostExecute branches on the fragment's conType field. It fills the totals views, sets
 * canWithdraw, then switches conType to "getHist" and starts the history request, whose reply
 * fills the list. The withdraw button opens actWithdrawal only after canWithdraw is set, and a
 * toggle button shows or hides the details panel.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class lytEarning extends Fragment {
    View mainView;
    String txtUserId, conType;
    TextView txtEarning, txtReferal, txtGifts, txtLifeEarning, txtCEarn;
    ListView liWithHistory;
    LinearLayout lyMoreDet;
    Button btnShowMore, btnWithdraw;
    /**
     * switch_lyMoreDet is 1 while the details panel counts as shown. canWithdraw is a 0/1 flag set
     * from the totals reply, and totalEarning is the sum of three reply fields.
     */
    int switch_lyMoreDet = 1, canWithdraw = 0, totalEarning = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.lyt_earning, container, false);

        SharedPreferences sh = getActivity().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
        txtUserId = sh.getString("userId", null);

        liWithHistory = mainView.findViewById(R.id.liWithHistory);
        txtCEarn = mainView.findViewById(R.id.txtCEarn);
        txtEarning = mainView.findViewById(R.id.txtEarning);
        txtReferal = mainView.findViewById(R.id.txtReferal);
        txtGifts = mainView.findViewById(R.id.txtGifts);
        txtLifeEarning = mainView.findViewById(R.id.txtLifeEarning);
        lyMoreDet = mainView.findViewById(R.id.lyMoreDet);
        btnShowMore = mainView.findViewById(R.id.btnShowMore);
        btnShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the flag starts at 1, the first tap takes the hide branch. Setting
                // scaleY to -1 flips the button vertically, and 1 restores it.
                if (switch_lyMoreDet == 0) {
                    lyMoreDet.setVisibility(View.VISIBLE);
                    lyMoreDet.setAlpha(0.0f);
                    lyMoreDet.animate()
                            .translationY(10)
                            .alpha(1.0f)
                            .setListener(null);
                    btnShowMore.setScaleY(-1);
                    switch_lyMoreDet = 1;
                } else {
                    lyMoreDet.setAlpha(0.0f);
                    lyMoreDet.animate()
                            .translationY(-10)
                            .alpha(1.0f)
                            .setListener(null);
                    // INVISIBLE hides the panel while keeping its space in the layout.
                    lyMoreDet.setVisibility(View.INVISIBLE);
                    btnShowMore.setScaleY(1);
                    switch_lyMoreDet = 0;
                }
            }
        });
        btnWithdraw = mainView.findViewById(R.id.btnWithdraw);
        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canWithdraw stays 0 until a totals reply arrives with a sum of at least 1000, so
                // taps before that only show the toast.
                if (canWithdraw == 0) {
                    Toast.makeText(getActivity(), "You must atleast have 1000 Coins to Withdraw!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), actWithdrawal.class);
                    startActivity(intent);
                }
            }
        });

        conType = "getEarningData";
        // Starts the request chain; the history request is started later from onPostExecute, not
        // here.
        new connection(getContext()).execute(conType, txtUserId);

        // Keep the parent from stealing the list's scroll gestures
        liWithHistory.setOnTouchListener(new ListView.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The parent stops intercepting from the moment the finger goes down; on
                        // ACTION_UP below it is allowed again.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Forwards the event so the list still scrolls and handles clicks. Returning true
                // marks the touch as handled.
                v.onTouchEvent(event);
                return true;
            }
        });

        return mainView;
    }

    class connection extends AsyncTask<String, Void, ArrayList> {
        Context context;
        ArrayList arrRes = new ArrayList();

        connection(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            // The local type chooses the body here, but onPostExecute branches on the fragment's
            // conType, which the caller sets before execute.
            String type = params[0];

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://api.example/getEarningData.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String data = "";
                if (type.equals("getEarningData")) {
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");
                } else if (type.equals("getHist")) {
                    // The history request is the same as the totals request plus getHist=1.
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8") + "&" + URLEncoder.encode("getHist", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                }
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                // Each ISO-8859-1 reply line becomes one element; onPostExecute later joins them
                // through the list's toString.
                InputStream iStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "iso-8859-1"));
                String line;

                while ((line = reader.readLine()) != null) {
                    arrRes.add(line);
                }
                reader.close();

                iStream.close();
                conn.disconnect();

                return arrRes;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            // Reached only after an exception, and onPostExecute turns the null into a toast.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList data) {
            //Screen Left before the Reply
            if (getActivity() == null)
                return;
            // A null reply returns early, so the history request is not started either.
            if (data == null) {
                Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (conType.equals("getEarningData")) {
                // Matches only a reply that is exactly one line with this text. It clears all
                // stored preferences and opens the login screen.
                if (data.toString().equals("[L05071M3]")) {
                    SharedPreferences sharedPref = getContext().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = sharedPref.edit();
                    prefEditor.clear();
                    prefEditor.commit();
                    Intent intent = new Intent(getActivity(), actLogin.class);
                    startActivity(intent);
                } else {
                    // Removes every bracket, then splits on "<br>". Example: the single line
                    // "1200<br>5000<br>300<br>100" gives four fields. Field 1 is shown only as
                    // rupees and is not added to the total.
                    String[] splData = data.toString().replace("[", "").replace("]", "").split("<br>");
                    // With fewer than four fields it returns here, which also skips the history
                    // request.
                    if (splData.length < 4) {
                        Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    txtEarning.setText(splData[0]);
                    txtReferal.setText(splData[2]);
                    txtGifts.setText(splData[3]);
                    // Example: 1200 + 300 + 100 = 1600, which is at least 1000, so canWithdraw
                    // becomes 1. A non-numeric field makes parseInt throw.
                    totalEarning = Integer.parseInt(splData[0]) + Integer.parseInt(splData[2]) + Integer.parseInt(splData[3]);
                    txtCEarn.setText(String.valueOf(totalEarning));
                    if (totalEarning >= 1000) {
                        canWithdraw = 1;
                    } else {
                        canWithdraw = 0;
                    }
                    // Example: field 1 of 5000 gives 0.01 × 5000, shown as "Rs. 50.0/-".
                    float priceToShow = (float) (0.01 * Integer.parseInt(splData[1]));
                    txtLifeEarning.setText("Rs. " + String.valueOf(priceToShow) + "/-");
                }
                // conType is switched before execute so that this reply is routed to the getHist
                // branch below.
                conType = "getHist";
                new connection(getContext()).execute(conType, txtUserId);
            } else if (conType.equals("getHist")) {
                // The list shows one row per "<br>"-separated piece. Example: the single line
                // "a<br>b" gives rows "a" and "b". A reply of several lines keeps the ", " joins
                // that toString adds inside the pieces.
                String[] totWithdraw = data.toString().replace("[", "").replace("]", "").split("<br>");
                ArrayAdapter<String> arrAdapWithdraw = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, totWithdraw);
                liWithHistory.setAdapter(arrAdapWithdraw);
            }
        }
    }
}
