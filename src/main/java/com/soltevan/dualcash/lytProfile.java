/*
 * Profile screen that sends the stored user id to the server and fills nine labels from the reply.
 * With no stored id, it opens actLogin, finishes the host activity and returns the bare layout
 * without starting any request. Otherwise a task class declared inside onCreateView posts a userId
 * form field and gathers the reply lines, and its onPostExecute splits them on <br> into at least
 * ten fields, showing the first two together as the name.
 */
package com.soltevan.dualcash;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

@SuppressLint("ValidFragment")
public class lytProfile extends Fragment {
    View mainView;
    TextView txtFullName, txtMail, txtMob, txtGender, txtDob, txtAge, txtCity, txtState, txtReferalCode, txtReferer;
    String txtUserId;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.lyt_profile, container, false);
        SharedPreferences prefGetUser = getActivity().getSharedPreferences("dCashPref", Context.MODE_PRIVATE);
        txtUserId =prefGetUser.getString("userId",null);
        // With no id there is nothing to request. Finishing the host activity after starting
        // actLogin keeps Back from returning here, and the early return leaves the labels unbound.
        if (txtUserId == null){
            Intent iLogin = new Intent(getActivity(),actLogin.class);
            startActivity(iLogin);
            getActivity().finish();
            return mainView;
        }

        txtFullName = mainView.findViewById(R.id.txtFullName);
        txtMail = mainView.findViewById(R.id.txtUserEmail);
        txtMob = mainView.findViewById(R.id.txtUserMobile);
        txtGender = mainView.findViewById(R.id.txtUserGender);
        txtDob = mainView.findViewById(R.id.txtUserDob);
        txtAge = mainView.findViewById(R.id.txtUserAge);
        txtCity = mainView.findViewById(R.id.txtUserCity);
        txtState = mainView.findViewById(R.id.txtUserState);
        txtReferer = mainView.findViewById(R.id.txtUserReferer);

        // Although declared locally, the task reaches the fragment's label fields and getActivity
        // through the enclosing instance, so it can update the views bound just above.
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
                // Only the type "getProfileData" makes a request; any other type goes straight to
                // return null and so ends in the failure toast.
                String type = params[0];
                if (type.equals("getProfileData")) {
                    HttpURLConnection httpURLConnection = null;
                    try {
                        String userId = params[1];
                        URL url = new URL("https://service.example/getProfileData.php");
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        // The form key here is userId, and the id comes from params[1] rather than
                        // from the field.
                        String data = URLEncoder.encode("userId", "UTF-8") + "=" + URLEncoder.encode(userId, "UTF-8");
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
                        // Each response line becomes one list entry; an empty body gives an empty
                        // list rather than null.
                        return arrRes;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (httpURLConnection != null) httpURLConnection.disconnect();
                    }
                }
                // Reached for an unknown type or after a caught exception.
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
                // The -1 limit keeps trailing empty fields, so a reply whose last field is empty
                // still yields ten parts, where a plain split would drop it and fail the length
                // check. Several reply lines are joined with ", " before the split, and brackets
                // are stripped anywhere in the text.
                String[] str_info = result.toString().replace("[","").replace("]","").split("<br>", -1);
                // Fewer than ten parts cannot fill every label, so none are set; parts past index
                // 9 are ignored.
                if (str_info.length < 10) {
                    Toast.makeText(getActivity(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Parts 0 and 1 are joined with a space into one name, so an empty second part
                // leaves a trailing space.
                txtFullName.setText(str_info[0]+" "+str_info[1]);
                txtMail.setText(str_info[2]);
                txtMob.setText(str_info[3]);
                txtGender.setText(str_info[4]);
                txtDob.setText(str_info[5]);
                txtAge.setText(str_info[6]);
                txtCity.setText(str_info[7]);
                txtState.setText(str_info[8]);
                txtReferer.setText(str_info[9]);
                // This toast is shown only after all nine labels have been set.
                Toast.makeText(getActivity(), "Profile Loaded!", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }
        }
        // Started last, so the labels are already bound; the result still arrives only after
        // onCreateView returns, because onPostExecute runs on this same main thread.
        new connection(getContext()).execute("getProfileData", txtUserId);
        return mainView;
    }

}
