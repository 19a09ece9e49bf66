/*
 * Runs a two-step account signup screen, with a referral-code check available once an account
 * exists. processSignup checks the required fields and posts only the mobile number and e-mail. If
 * the server accepts them, the form is swapped for the OTP panel. checkOTP then posts the whole
 * form plus the entered code, and a successful answer is stored as currentUserId and shows the
 * success panel. chkReferalCode sends the code with that id. All three requests go through the
 * inner connection task, and its onPostExecute decides how to update the UI by reading the shared
 * conType field.
 */
package com.soltevan.dualcash;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class actSignup extends AppCompatActivity {
    TextView strHead, strTerm, strLoginInfo, strClickLogin, strErrMess, strOTPErr, strInfoReferal, strReferalInfo, strOrSignup;
    EditText txtFirstName, txtLastName, txtEmail, txtPassword, txtMobile, txtGender, txtDob, txtAge, txtCity, txtState, txtReferalCode, txtUserOTP;
    LinearLayout vlyOTP, vlyUserExists, vlyUserAdded;
    ScrollView svForm;
    Button btnSignup, btnCheckOTP, btnCheckReferal;
    /**
     * Names the request in flight; each button handler sets it before starting a task, and
     * onPostExecute reads it again after the response arrives.
     */
    String conType = "processSignup";
    /**
     * Filled only from a successful registerOTP response and sent as userId with the referral
     * check.
     */
    String currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_signup);

        strHead = findViewById(R.id.strHead);
        String strHeadMess = "Login or New to DualCash?";
        // For "Login or New to DualCash?" indexOf("L") is 0 and indexOf("n") is 4, so the span set
        // below covers [0, 5), the word "Login".
        int lClick = strHeadMess.indexOf("L");
        int nClick = strHeadMess.indexOf("n");
        strHead.setMovementMethod(LinkMovementMethod.getInstance());
        strHead.setText(strHeadMess, TextView.BufferType.SPANNABLE);
        Spannable mySpannableHead = (Spannable)strHead.getText();
        ClickableSpan myClickHead = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent myIntent;
                myIntent = new Intent(actSignup.this,actLogin.class);
                startActivity(myIntent);
            }
        };

        // The end index is exclusive, hence nClick + 1 so that the final 'n' is part of the
        // clickable text.
        mySpannableHead.setSpan(myClickHead, lClick, nClick + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strTerm = findViewById(R.id.strTerm);
        String strTermMess = "By Clicking on the Button Below, You Agree to Our Terms and Conditions!";
        // 'T' first occurs at the start of "Terms", since "the" earlier is lowercase.
        int TClick = strTermMess.indexOf("T");
        // The first 's' in the sentence ends "Terms" and the second ends "Conditions", so the span
        // covers "Terms and Conditions".
        int sClick = strTermMess.indexOf("s", strTermMess.indexOf("s") + 1);
        strTerm.setMovementMethod(LinkMovementMethod.getInstance());
        strTerm.setText(strTermMess, TextView.BufferType.SPANNABLE);
        Spannable mySpannableTerm = (Spannable)strTerm.getText();
        ClickableSpan myClickTerm = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(actSignup.this, "Take to Terms & Conditions Page", Toast.LENGTH_SHORT).show();
            }
        };
        mySpannableTerm.setSpan(myClickTerm, TClick, sClick + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strLoginInfo = findViewById(R.id.strLoginInfo);
        String strLoginInfoMess = "Click to Login";
        // In "Click to Login" 'L' is at 9 and the first 'n' is at 13, so the span is [9, 14), the
        // word "Login".
        int loginClick = strLoginInfoMess.indexOf("L");
        int ninClick = strLoginInfoMess.indexOf("n");
        strLoginInfo.setMovementMethod(LinkMovementMethod.getInstance());
        strLoginInfo.setText(strLoginInfoMess, TextView.BufferType.SPANNABLE);
        Spannable mySpannableLoginInfo = (Spannable)strLoginInfo.getText();
        ClickableSpan myClickLoginInfo = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent myIntent;
                myIntent = new Intent(actSignup.this,actLogin.class);
                startActivity(myIntent);
            }
        };

        mySpannableLoginInfo.setSpan(myClickLoginInfo, loginClick, ninClick + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strOrSignup = findViewById(R.id.strOrSignup);
        String strOrSignupMess = "Or Signup with Some Other E-mail";
        // 'S' is at 3 and 'p' at 8, so the span [3, 9) marks "Signup".
        int sigClick = strOrSignupMess.indexOf("S");
        int palClick = strOrSignupMess.indexOf("p");
        strOrSignup.setMovementMethod(LinkMovementMethod.getInstance());
        strOrSignup.setText(strOrSignupMess, TextView.BufferType.SPANNABLE);
        Spannable mySpannableOrSignup = (Spannable)strOrSignup.getText();
        ClickableSpan myClickOrSignup = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent myIntent;
                // Starts a fresh instance of this same screen, which begins with an empty form and
                // the default conType.
                myIntent = new Intent(actSignup.this,actSignup.class);
                startActivity(myIntent);
            }
        };

        mySpannableOrSignup.setSpan(myClickOrSignup, sigClick, palClick + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strClickLogin = findViewById(R.id.strClickLogin);
        String strClickLoginMess = "Login Now to Start Exploring";
        // Same layout as the heading: 'L' at 0 and 'n' at 4 make "Login" clickable.
        int lClick2 = strClickLoginMess.indexOf("L");
        int nClick2 = strClickLoginMess.indexOf("n");
        strClickLogin.setMovementMethod(LinkMovementMethod.getInstance());
        strClickLogin.setText(strClickLoginMess, TextView.BufferType.SPANNABLE);
        Spannable mySpannableClickLogin = (Spannable)strClickLogin.getText();
        ClickableSpan myClickClickLogin = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent myIntent;
                myIntent = new Intent(actSignup.this,actLogin.class);
                startActivity(myIntent);
            }
        };

        mySpannableClickLogin.setSpan(myClickClickLogin, lClick2, nClick2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strErrMess = findViewById(R.id.strErrMess);
        strInfoReferal = findViewById(R.id.strInfoReferal);
        strReferalInfo = findViewById(R.id.strReferalInfo);

        txtFirstName = findViewById(R.id.txtFname);
        txtLastName = findViewById(R.id.txtLname);
        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        txtMobile = findViewById(R.id.txtMobile);
        txtGender = findViewById(R.id.txtGender);
        txtDob = findViewById(R.id.txtDob);
        txtAge = findViewById(R.id.txtAge);
        txtCity = findViewById(R.id.txtCity);
        txtState = findViewById(R.id.txtState);
        txtReferalCode = findViewById(R.id.txtReferalCode);

        btnSignup = findViewById(R.id.btnSignup);
        btnCheckReferal = findViewById(R.id.btnChkReferalCode);
        svForm = findViewById(R.id.svForm);

        vlyUserExists = findViewById(R.id.vlyUserExists);
        vlyUserAdded = findViewById(R.id.vlyUserAdded);
        vlyOTP = findViewById(R.id.vlyOTP);
        txtUserOTP = findViewById(R.id.txtUserOTP);
        strOTPErr = findViewById(R.id.strOTPErr);
        btnCheckOTP = findViewById(R.id.btnCheckOTP);
    }

    @Override
    public void onBackPressed() {
        Intent myIntent;
        myIntent = new Intent(actSignup.this, actLogin.class);
        startActivity(myIntent);
    }

    /**
     * Second step. It runs after the OTP panel appears and sends every form field together with
     * the typed code. The button stays disabled until onPostExecute re-enables it.
     */
    public void checkOTP(View v){
        conType = "registerOTP";
        if(!txtUserOTP.getText().toString().equals("")){
            btnCheckOTP.setEnabled(false);
            connection myTask = new connection(actSignup.this);
            myTask.execute(conType);
        }else{
            strOTPErr.setText("Invalid Code!");
        }
    }
    public void processSignup(View v){
        conType = "processSignup";
        // Date of birth, city and referral code may be empty; every other field must be non-empty
        // before the request is sent.
        if (!txtFirstName.getText().toString().equals("") && !txtLastName.getText().toString().equals("") && !txtEmail.getText().toString().equals("") && !txtPassword.getText().toString().equals("") && !txtMobile.getText().toString().equals("") && !txtGender.getText().toString().equals("") && !txtAge.getText().toString().equals("") && !txtState.getText().toString().equals("")){
            // Disabled while the request is pending; onPostExecute turns it back on, including
            // when the request fails.
            btnSignup.setEnabled(false);
            connection myTask = new connection(actSignup.this);
            myTask.execute(conType);
        }else{
            Toast.makeText(actSignup.this, "Some Fields Can't be Left Empty!", Toast.LENGTH_SHORT).show();
        }
    }
    public void chkReferalCode(View v){
        // Unlike the other handlers, this one disables no button, so repeated taps can start
        // several requests.
        conType = "checkReferal";
        if(txtReferalCode.getText().toString().equals("")){
            Toast.makeText(actSignup.this, "Referral Code Can't be Empty", Toast.LENGTH_SHORT).show();
        }else{
            connection myTask = new connection(actSignup.this);
            myTask.execute(conType);
        }
    }
    @SuppressLint("StaticFieldLeak")
    class connection extends  AsyncTask<String,Void,ArrayList>{
        Context ctx;
        /**
         * Collects response lines; a new list comes with each task because every handler creates a
         * new connection.
         */
        ArrayList arrRes = new ArrayList();
        connection(Context ctx){
            this.ctx = ctx;
        }
        @Override
        protected void onPreExecute(){

        }
        @Override
        protected ArrayList doInBackground(String... params){
            String conURL = "https://app.example/signup.php";
            String postData="";
            // URL choice: processSignup and registerOTP both use the signup endpoint, checkReferal
            // uses the referral endpoint, and any other type gets an empty URL, which makes new
            // URL throw MalformedURLException and the method return null.
            String myConType = params[0];
            if(myConType.equals("processSignup")){
                conURL = "https://app.example/signup.php";
            }else if(myConType.equals("checkReferal")){
                conURL = "https://app.example/chkReferalCode.php";
            }else if(!myConType.equals("registerOTP")){
                conURL = "";
            }
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(conURL);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream OS = httpURLConnection.getOutputStream();
                BufferedWriter BW = new BufferedWriter(new OutputStreamWriter(OS,"UTF-8"));
                // processSignup sends only mob and email, registerOTP sends the full form plus
                // otp, and checkReferal sends refCode and userId; any other type writes an empty
                // body.
                if(myConType.equals("processSignup")){
                    postData = URLEncoder.encode("mob","UTF-8")+"="+URLEncoder.encode(txtMobile.getText().toString(),"UTF-8")+"&"+URLEncoder.encode("email","UTF-8")+"="+URLEncoder.encode(txtEmail.getText().toString(),"UTF-8");
                }else if(myConType.equals("registerOTP")){
                    postData = URLEncoder.encode("fname","UTF-8")+"="+URLEncoder.encode(txtFirstName.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("lname","UTF-8")+"="+URLEncoder.encode(txtLastName.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("email","UTF-8")+"="+URLEncoder.encode(txtEmail.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("pass","UTF-8")+"="+URLEncoder.encode(txtPassword.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("mob","UTF-8")+"="+URLEncoder.encode(txtMobile.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("gender","UTF-8")+"="+URLEncoder.encode(txtGender.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("dob","UTF-8")+"="+URLEncoder.encode(txtDob.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("age","UTF-8")+"="+URLEncoder.encode(txtAge.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("city","UTF-8")+"="+URLEncoder.encode(txtCity.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("state","UTF-8")+"="+URLEncoder.encode(txtState.getText().toString(),"UTF-8")+"&"
                            +URLEncoder.encode("otp","UTF-8")+"="+URLEncoder.encode(txtUserOTP.getText().toString(),"UTF-8");
                }else if(myConType.equals("checkReferal")){

                    postData = URLEncoder.encode("refCode","UTF-8")+"="+URLEncoder.encode(txtReferalCode.getText().toString(),"UTF-8")+"&"+URLEncoder.encode("userId","UTF-8")+"="+URLEncoder.encode(currentUserId,"UTF-8");

                }
                BW.write(postData);
                BW.flush();
                // The body is flushed and closed before getInputStream, since the request is only
                // complete once the output is finished.
                BW.close();
                OS.close();
                InputStream InputS = httpURLConnection.getInputStream();
                // Each line of the response becomes one list element, decoded as ISO-8859-1.
                BufferedReader BR = new BufferedReader(new InputStreamReader(InputS,"iso-8859-1"));
                String myTxt = "";
                while ((myTxt = BR.readLine())!= null){
                    arrRes.add(myTxt);
                }
                BR.close();
                InputS.close();
                httpURLConnection.disconnect();
                return arrRes;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the connection is released on every path,
                // even after the disconnect above.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
            // Reached only when an exception was caught; the caller treats null as a failed
            // request.
            return null;
        }
        @Override
        protected void onPostExecute(ArrayList res){
            // Request failed: leave the form usable so the user can retry
            if(res == null){
                btnCheckOTP.setEnabled(true);
                btnSignup.setEnabled(true);
                return;
            }
            // The server answers either with a fixed error code or with the requested data
            if(conType.equals("processSignup")){
                // ArrayList.toString wraps the elements in brackets and joins them with ", ", so a
                // one-line body "X" compares as "[X]"; this fixed code switches to the
                // already-registered panel.
                if(res.toString().equals("[SLE3SDK8]")){
                    svForm.setVisibility(View.GONE);
                    vlyUserExists.setVisibility(View.VISIBLE);
                    strErrMess.setText(Html.fromHtml("Your E-mail or Mobile No. is already Registered to Us!"));
                }else{
                    svForm.setVisibility(View.GONE);
                    // Any other answer is taken as acceptance and the OTP entry panel is shown.
                    vlyOTP.setVisibility(View.VISIBLE);
                }
            }else if(conType.equals("registerOTP")){
                btnCheckOTP.setEnabled(true);
                if(res.toString().equals("[WR0NG0TP]")){
                    strOTPErr.setText("Invalid Code!");
                }else{
                    // Removing the brackets turns a one-line body such as "[42]" back into "42",
                    // which later becomes the userId of the referral request.
                    currentUserId = res.toString().replace("[","").replace("]","");
                    vlyOTP.setVisibility(View.GONE);
                    vlyUserAdded.setVisibility(View.VISIBLE);
                }
            }else if(conType.equals("checkReferal")){
                // Each fixed code shows its message in the danger colour and leaves the referral
                // input visible, so another code can be tried.
                if(res.toString().equals("[LF23SJ6H]")){
                    strReferalInfo.setTextColor(getColor(R.color.colDanger));
                    strReferalInfo.setText("Invalid Referral Code!");
                }else if(res.toString().equals("[CANTR3FY]")){
                    strReferalInfo.setTextColor(getColor(R.color.colDanger));
                    strReferalInfo.setText("You cannot Refer yourself!");
                }else {
                    strReferalInfo.setTextColor(getColor(R.color.colSuccess));
                    strInfoReferal.setVisibility(View.GONE);
                    txtReferalCode.setVisibility(View.GONE);
                    btnCheckReferal.setVisibility(View.GONE);
                    // Any other answer is read as success; its first line is shown as the
                    // referrer's name, and the referral input is hidden so it cannot be sent
                    // again.
                    strReferalInfo.setText(Html.fromHtml("You have been Referred by <i><u>" + res.get(0) + "</u></i><br>100 Coins has been Credited to Your Account!"));
                }
            }
            // Runs after every handled response type, not only after processSignup.
            btnSignup.setEnabled(true);
        }
        @Override
        protected void onProgressUpdate(Void... values){
            super.onProgressUpdate(values);
        }
    }
}
