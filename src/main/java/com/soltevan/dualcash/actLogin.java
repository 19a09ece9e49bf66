/*
 * Logs the user in by posting the username and password to a server script on a background task.
 * The returned user id is stored in the "dCashPref" shared preferences, and the main screen is
 * opened. onCreate goes straight to the main screen when an id is already stored. It also sets up
 * tappable text links to the signup and forgot-password screens. The login button stays disabled
 * while a request runs and is re-enabled only on an error reply.
 */
package com.soltevan.dualcash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class actLogin extends AppCompatActivity {
    EditText txtUsername, txtPassword;
    TextView strErrMess, txtForgotPass;
    TextView strBottom;
    Button btnLogin;
    String conType = "loginUser";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // The "userId" key in "dCashPref" is the stored login; actMess reads and clears the same
        // preferences file.
        final SharedPreferences sp = getApplicationContext().getSharedPreferences("dCashPref", MODE_PRIVATE);
        // A stored id means an earlier login succeeded, so the main screen is opened at once. This
        // activity is not finished, so the rest of onCreate still runs.
        if(sp.getString("userId", null) != null){
            Intent in = new Intent(actLogin.this, actMain.class);
            startActivity(in);
        }
        btnLogin = findViewById(R.id.btnLogin);

        strBottom = findViewById(R.id.strBottom);
        // In "or Signup for a Free Account Now!" the "S" is at 3 and the first "p" at 8, so the
        // span 3..9 covers "Signup".
        int i = "or Signup for a Free Account Now!".indexOf("S"), j = "or Signup for a Free Account Now!".indexOf("p");
        strBottom.setMovementMethod(LinkMovementMethod.getInstance());
        strBottom.setText("or Signup for a Free Account Now!", TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) strBottom.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent in = new Intent(actLogin.this, actSignup.class);
                startActivity(in);
            }
        };
        mySpannable.setSpan(myClickableSpan, i, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtForgotPass = findViewById(R.id.txtForgotPass);
        // "Forgot Password?" has "F" at 0 and its only "d" at 14. The span 0..15 covers "Forgot
        // Password" without the question mark.
        i = "Forgot Password?".indexOf("F");
        j = "Forgot Password?".indexOf("d");
        txtForgotPass.setMovementMethod(LinkMovementMethod.getInstance());
        txtForgotPass.setText("Forgot Password?", TextView.BufferType.SPANNABLE);
        mySpannable = (Spannable) txtForgotPass.getText();
        myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent in = new Intent(actLogin.this, actForgotPass.class);
                startActivity(in);
            }
        };
        mySpannable.setSpan(myClickableSpan, i, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strErrMess = findViewById(R.id.strErrMess);

        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);


    }

    @Override
    public void onBackPressed(){
        // finishAffinity closes this activity and those below it in the task, so Back leaves the
        // app instead of returning to an earlier screen.
        finishAffinity();
    }

    public void processLogin(View v){
        // There is no empty-field check here; blank values are sent and left to the server to
        // reject.
        btnLogin.setEnabled(false);
        conType = "loginUser";
        // The arguments are unused; doInBackground reads the text fields directly.
        new connection(this).execute(conType, conType);
    }

    class connection extends AsyncTask<String, Void, ArrayList> {
        ArrayList arrRes = new ArrayList();
        Context context;
        connection(Context ctx){
            this.context = ctx;
        }
        @Override
        protected void onPreExecute(){

        }
        @Override
        protected ArrayList doInBackground(String... params) {
            String data;
            String addr;
            BufferedReader in = null;
            addr = "https://server.example/login.php";
            HttpURLConnection con = null;
            try{
                URL url = new URL(addr);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream os = con.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Builds a body of the form "userName=...&passWord=...", with every name and value
                // URL-encoded.
                data = URLEncoder.encode("userName", "UTF-8")+"="+
                        URLEncoder.encode(txtUsername.getText().toString(), "UTF-8")+"&"+
                        URLEncoder.encode("passWord", "UTF-8")+"="+
                        URLEncoder.encode(txtPassword.getText().toString(), "UTF-8");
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
            // An empty list, where the server closed the stream without any line, is treated the
            // same as a failed request.
            if(arrRes == null || arrRes.isEmpty()){
                strErrMess.setText("Something Went Wrong! Try Again");
                btnLogin.setEnabled(true);
            }
            else if(arrRes.toString().equals("[E770RDGJ]")){
                Toast.makeText(context, "Invalid Username or Password!", Toast.LENGTH_LONG).show();
                strErrMess.setText("Invalid Username or Password. Try Again!");
                btnLogin.setEnabled(true);
            }
            else{
                // Any other reply counts as success, and only its first line is used. The part
                // before the first "<br>" becomes the user id; "42<br>Name" stores "42", and a
                // line without "<br>" is stored whole.
                String[] str = arrRes.get(0).toString().split("<br>");
                strErrMess.setText("");
                SharedPreferences sp = actLogin.this.getApplicationContext().getSharedPreferences("dCashPref", MODE_PRIVATE);
                SharedPreferences.Editor sedit = sp.edit();
                sedit.putString("userId", str[0]);
                // commit writes synchronously and returns once the value is saved, before the next
                // screen is started.
                sedit.commit();
                Intent in = new Intent(actLogin.this, actMain.class);
                startActivity(in);
            }
        }
    }
}
