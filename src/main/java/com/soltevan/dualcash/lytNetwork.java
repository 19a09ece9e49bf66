/*
 * Referral screen that reads the stored user id, wires a share button whose text carries the
 * user's referral code, and starts one background POST when the view is built. The reply either
 * matches a fixed marker, which clears dCashPref and opens actLogin, or is split on "=" into three
 * parts: the referral code, a <br>-separated list of referred entries for the ListView, and a text
 * for the no-referral label. refCode is state shared between the reply handler, which sets it, and
 * the share button, which reads it when tapped.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class lytNetwork extends Fragment {
    View mainView;
    TextView txtReferalCode, txtNoReferal, tvRefer;
    ListView liRefered;
    /**
     * refCode stays null until onPostExecute stores the parsed code; the share text concatenates
     * its current value, so before the reply arrives that value appears as "null".
     */
    String txtUserId, conType, refCode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.lyt_network, container, false);
        SharedPreferences prefGetUser = getActivity().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
        txtUserId =prefGetUser.getString("userId",null);

        txtReferalCode = mainView.findViewById(R.id.txtReferalCode);
        tvRefer = mainView.findViewById(R.id.txtRefer);
        txtNoReferal = mainView.findViewById(R.id.txtNoRefral);
        tvRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with text/plain offers the text to any app that accepts shared text,
                // and createChooser shows the picker every time instead of a remembered default
                // app.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String coinStr = "I am Getting Paid to Give a Few Minutes on this App, you should Try too.";
                coinStr += "\n\nDownload Now: http://service.example/download ";
                coinStr += "\n\nUse my Referral Code to get Welcome Bonus: "+refCode;
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, coinStr);
                startActivity(Intent.createChooser(shareIntent, "Share App Using"));
            }
        });
        liRefered = mainView.findViewById(R.id.liReferedUser);
        liRefered.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        conType = "getEarningData";
        // onPostExecute runs on the main thread this method is using, so the reply can only be
        // applied after onCreateView has returned and the touch listener below is in place.
        new connection(getContext()).execute(conType, txtUserId);

        liRefered.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // Returning true makes the framework skip the list's own onTouchEvent, which is
                // why it is called by hand above; returning false would deliver each event to the
                // list twice.
                return true;
            }
        });
        return mainView;
    }
    /**
     * Same POST pattern as the dashboard task, but with a fixed endpoint and the user id taken
     * from the txtUserId field.
     */
    class connection extends AsyncTask<String, Void, ArrayList> {
        Context context;
        ArrayList arrRes = new ArrayList();

        connection(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL("https://service.example/getProfileData.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The body is a single URL-encoded uId pair; txtUserId is read from the fragment
                // when the task runs on the background thread.
                String data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    arrRes.add(line);

                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                // Every reply line is kept, and onPostExecute joins them through toString, so a
                // reply spread over several lines has ", " between its lines before parsing.
                return arrRes;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

            // Only reached after a caught exception; null triggers the failure toast.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            //Screen Left before the Reply
            if (getActivity() == null)
                return;
            if (result == null) {
                Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            // A one-line reply equal to the marker gives exactly "[marker]". That case clears all
            // dCashPref keys synchronously and opens actLogin, leaving this screen's activity
            // running.
            if (result.toString().equals("[L05071M3]")) {
                SharedPreferences pref = getContext().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.commit();
                Intent iLogin = new Intent(getActivity(),actLogin.class);
                startActivity(iLogin);
            } else {
                // A one-line reply "AB12=x<br>y=None" splits into "AB12", "x<br>y" and "None", and
                // parts beyond three are ignored. A reply with an empty third part, such as
                // "AB12=x<br>y=", keeps only two parts, because split drops trailing empties, and
                // so reaches the toast.
                String[] str_info = result.toString().replace("[","").replace("]","").split("=");
                if (str_info.length < 3) {
                    Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Html.fromHtml turns the <u> tags into an underline span, so the label shows the
                // code underlined.
                txtReferalCode.setText(Html.fromHtml("Your Referral Code: <u>" + str_info[0] + "</u>"));
                refCode = str_info[0];
                // Each <br>-separated entry becomes one row; an empty middle part still gives one
                // empty row, since splitting "" yields a single empty string.
                String[] mobArray = str_info[1].split("<br>");
                // A new adapter replaces any earlier one, so the list shows only the entries from
                // this reply.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, mobArray);
                liRefered.setAdapter(adapter);
                // The third part is shown as plain text in the no-referral label, whatever it
                // contains.
                txtNoReferal.setText(str_info[2]);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
