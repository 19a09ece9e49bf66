/*
 * Shows the signed-in user's messages in a list. It reads the stored user id, posts it to a server
 * script on a background task, and splits the reply into list rows. Without a stored id it sends
 * the user to the login screen before any view is bound. A refresh button repeats the same
 * request. One specific reply clears the stored preferences and returns to login.
 */
package com.soltevan.dualcash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

public class actMess extends AppCompatActivity {
    String txtUserId, conType;
    ListView lstMess;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mess);
        SharedPreferences sp = getSharedPreferences("dCashPref", MODE_PRIVATE);
        txtUserId = sp.getString("userId", null);
        // finish plus return stop onCreate before the views are bound and the request starts, so
        // no request is made without an id.
        if(txtUserId == null){
            Intent in = new Intent(actMess.this, actLogin.class);
            startActivity(in);
            finish();
            return;
        }

        lstMess = findViewById(R.id.lstMess); 
        // Every row shows the same toast; the tapped row's position and content are not used.
        lstMess.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(actMess.this, "Have something to Say? Mail Us at contact@server.example!", Toast.LENGTH_SHORT).show();
            }
        });

        conType = "getMessages";
        new connection(this).execute(conType, txtUserId);
    }

    @Override
    public void onBackPressed(){
        // Back opens the main screen as a new activity instead of finishing this one.
        Intent in = new Intent(actMess.this, actMain.class);
        startActivity(in);
    }

    public void refershMess(View v){
        // Each tap starts a new task, so quick repeated taps can run requests side by side.
        // Whichever reply finishes last sets the adapter.
        conType = "getMessages";
        new connection(this).execute(conType, txtUserId);
        Toast.makeText(this, "Checking for New Messages...", Toast.LENGTH_SHORT).show();
    }

    class connection extends AsyncTask<String, Void, ArrayList>{
        Context context;
        ArrayList arrRes = new ArrayList();
        connection(Context ctx){
            this.context = ctx;
        }
        @Override
        protected void onPreExecute(){
        }
        @Override
        protected ArrayList doInBackground(String... params) {
            String data;
            String addr, uId;
            // The id comes from the activity field, not from params; the value passed to execute
            // is not read.
            uId = txtUserId;
            BufferedReader in = null;
            addr = "https://server.example/loadMess.php";
            HttpURLConnection con = null;
            try{
                URL url = new URL(addr);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream os = con.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                data = URLEncoder.encode("uId", "UTF-8")+"="+
                        URLEncoder.encode(uId, "UTF-8");
                bw.write(data);
                bw.flush();
                bw.close();
                os.close();
                InputStream is = con.getInputStream();
                in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String l;
                while((l = in.readLine()) != null){
                    arrRes.add(l);
                }
                in.close();
                is.close();
                con.disconnect();
                return arrRes;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null) con.disconnect();
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Void...v){
            super.onProgressUpdate(v);
        }
        @Override
        protected void onPostExecute(ArrayList arrRes){
            if(arrRes == null){
                Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Matches only a single-line reply equal to this token. clear() removes every key in
            // "dCashPref", including userId, so the login screen no longer skips ahead.
            if(arrRes.toString().equals("[L05071M3]")){
                SharedPreferences sp = getSharedPreferences("dCashPref", MODE_PRIVATE);
                SharedPreferences.Editor sedit = sp.edit();
                sedit.clear();
                sedit.commit();
                Intent in = new Intent(actMess.this, actLogin.class);
                startActivity(in);
            }
            else {
                // Response lines are rejoined with "\n" and then split on "<br>", so each
                // "<br>"-separated piece becomes one row. Lines "A<br>B" and "C" give the rows "A"
                // and "B\nC"; trailing empty pieces are dropped by split.
                String str[] = TextUtils.join("\n", arrRes).split("<br>");
                ArrayAdapter<String> adpt = new ArrayAdapter<String>(actMess.this, android.R.layout.simple_list_item_1, str);
                lstMess.setAdapter(adpt);
            }
        }
    }

}
