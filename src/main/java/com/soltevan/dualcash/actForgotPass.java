/*
 * Walks a user through a three-step password reset on one screen. The steps are: submit a
 * username, enter a one-time code sent by e-mail, then choose a new password. Each step posts
 * fields from the visible form to the same server script through the inner AsyncTask. The shared
 * conType field tells both doInBackground and onPostExecute which step is running. onPostExecute
 * switches the three ScrollView panels by visibility, so a step's panel appears only after the
 * server accepts the step before it.
 */
package com.soltevan.dualcash;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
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

public class actForgotPass extends AppCompatActivity{
    ScrollView svChkUsername, svChkOTP, svChngPassword;
    TextView strErrMess1, strEmailInfo, strWrongEmail, strErrMess2, strErrMess3;
    TextView strBottom;
    EditText txtUsername, txtOTP, txtPass, txtCPass;
    /**
     * Overwritten just before every request and read again when the reply arrives, so it must not
     * change while a request is outstanding or the reply is handled by the wrong branch.
     */
    String conType = "checkUsername";
    /**
     * Holds the button that started the current request so onPostExecute can re-enable it.
     * resetPass does not assign it, so during the password step it still refers to the OTP button.
     */
    View btnSubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forgot_pass);
        strBottom = findViewById(R.id.strBottom);
        // i and j bracket the word "Login": the first "L" is at 3 and the first "n" at 7. The span
        // set below therefore covers indexes 3 through 7 via the j + 1 end.
        int i = "or Login to Your Account Now!".indexOf("L"), j = "or Login to Your Account Now!".indexOf("n");
        // Without LinkMovementMethod the ClickableSpan is drawn but never receives taps.
        strBottom.setMovementMethod(LinkMovementMethod.getInstance());
        // The SPANNABLE buffer type makes getText() return a Spannable, which the cast below
        // relies on.
        strBottom.setText("or Login to Your Account Now!", TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) strBottom.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent in = new Intent(actForgotPass.this, actLogin.class);
                startActivity(in);
            }
        };
        mySpannable.setSpan(myClickableSpan, i, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strErrMess1 = findViewById(R.id.strErrMess1);

        strEmailInfo = findViewById(R.id.strEmailInfo);

        strWrongEmail = findViewById(R.id.strWrongEmail);

        strErrMess2 = findViewById(R.id.strErrMess2);

        strErrMess3 = findViewById(R.id.strErrMess3);

        txtUsername = findViewById(R.id.txtUsername);

        txtOTP = findViewById(R.id.txtOTP);

        txtPass = findViewById(R.id.txtPassword);

        txtCPass = findViewById(R.id.txtCPassword);


        svChkUsername = findViewById(R.id.svChkUsername);
        svChkOTP = findViewById(R.id.svChkOTP);
        svChngPassword = findViewById(R.id.svChngPassword);

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    public void processForgotPassword(View v){
        // The button is disabled before validation so a double tap cannot start two requests. An
        // empty username re-enables it at once and never contacts the server.
        v.setEnabled(false);
        btnSubmit = v;
        if(txtUsername.getText().toString().equals("")){
            v.setEnabled(true);
            Toast.makeText(actForgotPass.this, "Username can't be Empty!", Toast.LENGTH_SHORT).show();
        }
        else{
            conType = "checkUsername";
            // Both arguments are conType; doInBackground reads only params[0] as the step type.
            new connection(this).execute(conType, conType);
        }
    }

    public void verifyOTP(View v){
        v.setEnabled(false);
        btnSubmit = v;
        if(txtOTP.getText().toString().equals("")){
            v.setEnabled(true);
            Toast.makeText(actForgotPass.this, "OTP can't be Empty!", Toast.LENGTH_SHORT).show();
        }
        else{
            conType = "checkOTP";
            new connection(this).execute(conType, conType);
        }
    }

    public void wrongEmail(View v){
        // Restarts the flow by launching a new instance of this activity rather than resetting the
        // panels in place. The current instance stays on the back stack.
        Intent in = new Intent(this, actForgotPass.class);
        startActivity(in);
    }

    public void resetPass(View v){
        // The two fields are compared as plain strings. On a mismatch only the error text changes
        // and no request is sent; two empty fields count as equal and are submitted.
        if(txtPass.getText().toString().equals(txtCPass.getText().toString()) == false){
            strErrMess3.setText("Passwords are Not Same!");
        }
        else {
            conType = "chngPassword";
            new connection(this).execute(conType, conType);
        }
    }

    /**
     * The raw ArrayList result holds one element per response line, or is null when the request
     * failed.
     */
    class connection extends AsyncTask<String, Void, ArrayList>{
        /**
         * Each request builds a new connection object because an AsyncTask can execute only once,
         * so this list starts empty every time.
         */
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
            String addr, type;
            // params[0] chooses which fields go into the POST body. An unrecognised type leaves
            // data empty, and an empty body is still sent.
            type = params[0];
            BufferedReader in = null;
            addr = "https://server.example/forgotPass.php";
            HttpURLConnection con = null;
            try{
                URL url = new URL(addr);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                OutputStream os = con.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                data = "";
                if(type.equals("checkUsername")) {
                    // For a username "a b" the body is "userName=a+b", since URLEncoder turns
                    // spaces into "+".
                    data = URLEncoder.encode("userName", "UTF-8")+"="+
                            URLEncoder.encode(txtUsername.getText().toString(), "UTF-8");
                }
                else if(type.equals("checkOTP")){
                    // The username is sent again alongside the code so the server can match the
                    // code to the account.
                    data = URLEncoder.encode("theOTP", "UTF-8")+"="+
                            URLEncoder.encode(txtOTP.getText().toString(), "UTF-8")+"&"+
                            URLEncoder.encode("userName", "UTF-8")+"="+
                            URLEncoder.encode(txtUsername.getText().toString(), "UTF-8");
                }
                else if(type.equals("chngPassword")){
                    data = URLEncoder.encode("thePass", "UTF-8")+"="+
                            URLEncoder.encode(txtPass.getText().toString(), "UTF-8")+"&"+
                            URLEncoder.encode("userName", "UTF-8")+"="+
                            URLEncoder.encode(txtUsername.getText().toString(), "UTF-8");
                }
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
                // Returning here still runs the finally block, so disconnect is called a second
                // time.
                return arrRes;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null) con.disconnect();
            }
            // Reached after a malformed URL or any I/O error, including the IOException
            // getInputStream throws for an HTTP error status. The null tells onPostExecute the
            // request failed.
            return null;
        }
        @Override
        protected void onProgressUpdate(Void...v){
            super.onProgressUpdate(v);
        }
        @Override
        protected void onPostExecute(ArrayList arrRes){
            //Let the User Retry after a Failed or Refused Step
            btnSubmit.setEnabled(true);
            // Runs on the UI thread. A null result shows a toast and leaves the current panel
            // unchanged.
            if(arrRes == null){
                Toast.makeText(context, "Something Went Wrong!\nTry Again", Toast.LENGTH_SHORT).show();
                return;
            }
            if(conType.equals("checkUsername")){
                // Replies are matched through ArrayList.toString(), which renders lines as "[a,
                // b]". A single-line reply X therefore matches "[X]", and any extra line makes
                // every comparison fail.
                if(arrRes.toString().equals("[UU98F3OF]")){
                    // In "Invalid Username!\nWanna Signup?" the first "S" is at 24 and the first
                    // "p" at 29, so the span 24..30 covers "Signup" and links to the signup
                    // screen.
                    final int i = "Invalid Username!\nWanna Signup?".indexOf("S"), j = "Invalid Username!\nWanna Signup?".indexOf("p");
                    strErrMess1.setMovementMethod(LinkMovementMethod.getInstance());
                    strErrMess1.setText("Invalid Username!\nWanna Signup?", TextView.BufferType.SPANNABLE);
                    Spannable mySpannable = (Spannable) strErrMess1.getText();
                    ClickableSpan myClickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent in = new Intent(actForgotPass.this, actSignup.class);
                            startActivity(in);
                        }
                    };
                    mySpannable.setSpan(myClickableSpan, i, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else if(arrRes.toString().equals("[SD9238FJ]")){
                    strErrMess1.setText("Something Went Wrong!\n Try Again");
                }
                else if(arrRes.toString().equals("[MSSA3494]")){
                    // Hides the username panel and shows the OTP panel. The entered username is
                    // embedded as bold underlined HTML in the info text.
                    svChkUsername.setVisibility(View.GONE);
                    strEmailInfo.setText(Html.fromHtml("An E-mail has just Sent to You at <br><u><b>"+txtUsername.getText()+ "</b></u><br> with an One Time Password (OTP) to Reset Your Account Password.<br><br>Please Enter OTP Below"));
                    svChkOTP.setVisibility(View.VISIBLE);
                }
            }
            else if(conType.equals("checkOTP")){
                // The raw reply is shown first and is replaced only when one of the two known
                // replies matches.
                strErrMess2.setText(arrRes.toString());
                if(arrRes.toString().equals("[ICOJ3943]")){
                    strErrMess2.setText("Verification Code Incorrect!");
                }
                else if(arrRes.toString().equals("[DSF9834H]")){
                    // Advances to the password panel. The username field keeps its text because
                    // the password request sends it again.
                    svChkOTP.setVisibility(View.GONE);
                    svChngPassword.setVisibility(View.VISIBLE);
                }
            }
            else if(conType.equals("chngPassword")){
                // Only this reply opens the login screen; every other reply shows a generic error
                // and stays on the password panel.
                if(arrRes.toString().equals("[PCSFJ983]")){
                    Intent in = new Intent(actForgotPass.this, actLogin.class);
                    startActivity(in);
                }
                else{
                    strErrMess3.setText("Something Went Wrong!\nTry Again");
                }
            }
        }
    }
}
