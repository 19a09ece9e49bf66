/*
 * Runs a multi-stage withdrawal screen. On start it reads the stored user id and asks the server
 * whether this user may withdraw. It then takes the user through four steps: pick a payment
 * method, enter an account id, choose a coin amount, and send the request. Both server calls go
 * through the inner AsyncTask. The conType field, written by both the caller and the task, picks
 * the request body and the reply branch in onPostExecute. leftCoins and takingCoins hold the coin
 * split, which setCoinsToWithdraw redraws, and visibility toggles move the screen between stages.
 */
package com.soltevan.dualcash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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

public class actWithdrawal extends AppCompatActivity {

    /**
     * User id read from the "dCashPref" preferences; it is sent as uId in every request, and null
     * sends the user to the login screen.
     */
    String txtUserId;
    /**
     * Either "checkWithdrawal" or "requestWithdrawal"; it chooses both the POST body in
     * doInBackground and the branch taken in onPostExecute.
     */
    String conType = "";
    HorizontalScrollView svPlatforms;
    EditText txtAccountId;
    Button btnSendId;
    TextView strInfo, strAvalCoins, strMessCoinsToWithdraw, strCoinsWithdraw, strIncreaseCoins, strMessage, strPPI;
    Button btnReqWithdrawal, btnCancelWithdrawal, btnGotoMenu;
    /**
     * paymentMethod is 0 until setPaymentMethod stores a code from 1 to 4, and that code is also
     * sent as reqMethod. takingCoins is the amount to request, and leftCoins is the balance still
     * in the wallet after taking it out.
     */
    int paymentMethod = 0, takingCoins = 0, leftCoins = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_withdrawal);

        SharedPreferences sharedPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
        txtUserId = sharedPref.getString("userId", null);

        // Without a stored id there is no user to query, and the return keeps the view lookups and
        // the network call from running on a finishing activity.
        if (txtUserId == null) {
            startActivity(new Intent(actWithdrawal.this, actLogin.class));
            finish();
            return;
        }

        strInfo = findViewById(R.id.strInfo);
        strAvalCoins = findViewById(R.id.strAvalCoins);
        svPlatforms = findViewById(R.id.svPlatforms);
        txtAccountId = findViewById(R.id.txtAccountId);
        btnSendId = findViewById(R.id.btnSendId);
        strMessCoinsToWithdraw = findViewById(R.id.strMessCoinsToWithdraw);
        strCoinsWithdraw = findViewById(R.id.strCoinsWithdraw);
        strIncreaseCoins = findViewById(R.id.strIncreaseCoins);
        strMessage = findViewById(R.id.strMessage);
        btnReqWithdrawal = findViewById(R.id.btnReqWithdrawal);
        btnCancelWithdrawal = findViewById(R.id.btnCancelWithdrawal);
        // The rate shown here, one coin to 0.01 rupees, is the same factor setCoinsToWithdraw
        // multiplies by.
        strMessCoinsToWithdraw.setText(Html.fromHtml("Coins to Withdraw <b>[1 Coin = Rs. 0.01/-]</b>"));
        strIncreaseCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves coins from balance to request in steps of 500, only while at least 500
                // remain, so this button never takes leftCoins below zero. Example: 1700 left and
                // 1000 taking become 1200 left and 1500 taking.
                if (leftCoins >= 500) {
                    leftCoins -= 500;
                    takingCoins += 500;
                    setCoinsToWithdraw();
                } else {
                    Toast.makeText(actWithdrawal.this, "You don't have Enough Coins!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the main screen without finishing this activity; btnGotoMenu below does the same
        // from the result stage.
        btnCancelWithdrawal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(actWithdrawal.this, actMain.class);
                startActivity(intent);
            }
        });

        strPPI = findViewById(R.id.strPPI);
        btnGotoMenu = findViewById(R.id.btnGotoMenu);
        btnGotoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(actWithdrawal.this, actMain.class);
                startActivity(intent);
            }
        });

        // The account field and send button stay disabled until a payment method is picked,
        // because setPaymentMethod is what enables them.
        txtAccountId.setEnabled(false);
        btnSendId.setEnabled(false);
        conType = "checkWithdrawal";
        // The reply to this check is what fills leftCoins, and saveAccountId's subtraction works
        // from that value.
        new connection(actWithdrawal.this).execute(conType, txtUserId);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, since super is not called, with opening the main
        // screen.
        startActivity(new Intent(this, actMain.class));
    }

    /**
     * Switches from the amount stage to the result stage, where strPPI later shows the server's
     * verdict. It then posts the current takingCoins, paymentMethod and account id.
     */
    public void requestWithdrawal(View v) {
        strAvalCoins.setVisibility(View.GONE);
        strMessCoinsToWithdraw.setVisibility(View.GONE);
        strCoinsWithdraw.setVisibility(View.GONE);
        strIncreaseCoins.setVisibility(View.GONE);
        strMessage.setVisibility(View.GONE);
        btnReqWithdrawal.setVisibility(View.GONE);
        btnCancelWithdrawal.setVisibility(View.GONE);

        strPPI.setVisibility(View.VISIBLE);
        btnGotoMenu.setVisibility(View.VISIBLE);

        conType = "requestWithdrawal";
        new connection(actWithdrawal.this).execute(conType, txtUserId);
    }

    /**
     * Each of these click handlers passes one fixed code to setPaymentMethod.
     */
    public void setPayTM(View v) {
        setPaymentMethod(1);
    }

    public void setPhonePe(View v) {
        setPaymentMethod(2);
    }

    public void setFreeCharge(View v) {
        setPaymentMethod(3);
    }

    public void setUPI(View v) {
        setPaymentMethod(4);
    }

    /**
     * Only an exactly empty field is rejected, so whitespace-only input passes. On success it
     * hides the method and account controls and shows the amount stage, starting at 1000 coins.
     */
    public void saveAccountId(View v) {
        if (txtAccountId.getText().toString().equals("")) {
            Toast.makeText(actWithdrawal.this, "Account Id Can't be Empty!", Toast.LENGTH_SHORT).show();
        } else {
            strInfo.setVisibility(View.GONE);
            svPlatforms.setVisibility(View.GONE);
            txtAccountId.setVisibility(View.GONE);
            btnSendId.setVisibility(View.GONE);

            strMessCoinsToWithdraw.setVisibility(View.VISIBLE);
            strCoinsWithdraw.setVisibility(View.VISIBLE);
            strIncreaseCoins.setVisibility(View.VISIBLE);
            strMessage.setVisibility(View.VISIBLE);
            btnReqWithdrawal.setVisibility(View.VISIBLE);
            btnCancelWithdrawal.setVisibility(View.VISIBLE);
            // Takes the starting 1000 coins out of the balance from the check reply. Example: 2700
            // available gives leftCoins 1700 and takingCoins 1000, shown as Rs. 10.0.
            leftCoins -= 1000;
            takingCoins = 1000;
            setCoinsToWithdraw();
        }
    }

    /**
     * Codes 1 to 4 store the method, set a matching hint and enable input. Any other code resets
     * paymentMethod to 0 and disables the field and button again.
     */
    public void setPaymentMethod(int method) {
        switch (method) {
            case 1:
                paymentMethod = 1;
                txtAccountId.setHint("Enter Your PayTM No.");
                txtAccountId.setEnabled(true);
                btnSendId.setEnabled(true);
                break;
            case 2:
                paymentMethod = 2;
                txtAccountId.setHint("Enter Your PhonePe No.");
                txtAccountId.setEnabled(true);
                btnSendId.setEnabled(true);
                break;
            case 3:
                paymentMethod = 3;
                txtAccountId.setHint("Enter Your FreeCharge No.");
                txtAccountId.setEnabled(true);
                btnSendId.setEnabled(true);
                break;
            case 4:
                paymentMethod = 4;
                txtAccountId.setHint("Enter Your UPI Id No.");
                txtAccountId.setEnabled(true);
                btnSendId.setEnabled(true);
                break;
            default:
                paymentMethod = 0;
                Toast.makeText(actWithdrawal.this, "Something is Not Right!", Toast.LENGTH_SHORT).show();
                txtAccountId.setHint("Choose one of the Platforms Above!");
                txtAccountId.setEnabled(false);
                btnSendId.setEnabled(false);
        }
    }

    /**
     * Redraws the balance, the amount and the payout line. The payout is takingCoins times 0.01,
     * for example 1500 coins giving 15.0. With paymentMethod 0 the platform name is left empty.
     */
    public void setCoinsToWithdraw() {
        strAvalCoins.setText(Html.fromHtml("Coins Left in Wallet: " + String.valueOf(leftCoins)));
        strCoinsWithdraw.setText(String.valueOf(takingCoins));
        float priceToGet = (float) (takingCoins * 0.01);
        String tempString = "";
        if (paymentMethod == 1) {
            tempString = "PayTM";
        } else if (paymentMethod == 2) {
            tempString = "Phone Pe";
        } else if (paymentMethod == 3) {
            tempString = "FreeCharge";
        } else if (paymentMethod == 4) {
            tempString = "UPI";
        }
        // The account id is inserted into the HTML exactly as typed.
        strMessage.setText(Html.fromHtml("You will Get <b>Rs." + String.valueOf(priceToGet) + "/-</b> Credited to Your Id <u>" + txtAccountId.getText() + " on " + tempString + "</u> within 48 Hours!"));
    }

    /**
     * doInBackground posts a form-encoded body off the UI thread and returns the reply lines.
     * onPostExecute then updates the views on the UI thread.
     */
    class connection extends AsyncTask<String, Void, ArrayList> {
        Context context;
        /**
         * Each task instance gets its own list, and a new task is created per call, so lines from
         * earlier replies are not carried over.
         */
        ArrayList arrRes = new ArrayList();

        connection(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList doInBackground(String... params) {
            // Writes the activity's field, so onPostExecute later reads the same type this call
            // was started with.
            conType = params[0];

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://api.example/withdrawal.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String data = "";
                // The check sends only uId, and the request adds reqCoins, reqMethod and accId.
                // Any other type sends an empty body.
                if (conType.equals("checkWithdrawal")) {
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8");
                } else if (conType.equals("requestWithdrawal")) {
                    data = URLEncoder.encode("uId", "UTF-8") + "=" + URLEncoder.encode(txtUserId, "UTF-8") + "&" +
                            URLEncoder.encode("reqCoins", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(takingCoins), "UTF-8") + "&" +
                            URLEncoder.encode("reqMethod", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(paymentMethod), "UTF-8") + "&" +
                            URLEncoder.encode("accId", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(txtAccountId.getText()), "UTF-8");
                }
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                // Decodes the reply as ISO-8859-1 and stores each line as one element. toString
                // then gives "[x]" for a single line "x", or "[a, b]" for two lines, and that
                // string is what onPostExecute compares.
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

            // Reached only after an exception; the null result makes onPostExecute show an error
            // message.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList data) {
            // The error text goes to both strAvalCoins and strPPI because either the check stage
            // or the result stage may be the one on screen.
            if (data == null) {
                strAvalCoins.setText("Something Went Wrong! Try Again");
                strPPI.setText("Something Went Wrong! Try Again");
                return;
            }
            if (conType.equals("checkWithdrawal")) {
                // These marker comparisons match only a reply that is exactly one line holding
                // that text, since toString adds the brackets. This one clears all stored
                // preferences and opens the login screen.
                if(data.toString().equals("[L05071M3]")) {
                    SharedPreferences sharedPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = sharedPref.edit();
                    prefEditor.clear();
                    prefEditor.commit();
                    Intent intent = new Intent(actWithdrawal.this, actLogin.class);
                    startActivity(intent);
                } else if(data.toString().equals("[ALPENDTR]")) {
                    strAvalCoins.setText("You Already have a Transaction Request Under Process!");
                    svPlatforms.setVisibility(View.GONE);
                    txtAccountId.setVisibility(View.GONE);
                    btnSendId.setVisibility(View.GONE);
                } else if(data.toString().equals("[NOTENOGC]")) {
                    strAvalCoins.setText("You must at least have 1000 Coins to Request a Withdrawal!");
                    svPlatforms.setVisibility(View.GONE);
                    txtAccountId.setVisibility(View.GONE);
                    btnSendId.setVisibility(View.GONE);
                } else {
                    // Any other reply is treated as the balance. Its first line must parse as an
                    // int, or parseInt throws on the UI thread.
                    strAvalCoins.setText(Html.fromHtml("<b>Total Available Coins: </b> " + data.get(0)));
                    leftCoins = Integer.parseInt(data.get(0).toString());
                    svPlatforms.setVisibility(View.VISIBLE);
                    txtAccountId.setVisibility(View.VISIBLE);
                    btnSendId.setVisibility(View.VISIBLE);
                }
            } else if(conType.equals("requestWithdrawal")) {
                if(data.toString().equals("[L05071M3]")) {
                    Toast.makeText(context, "Hellow THere", Toast.LENGTH_SHORT).show();
                    SharedPreferences sharedPref = getSharedPreferences("dCashPref", MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = sharedPref.edit();
                    prefEditor.clear();
                    prefEditor.commit();
                    Intent intent = new Intent(actWithdrawal.this, actLogin.class);
                    startActivity(intent);
                } else if(data.toString().equals("[S0M3T1WG]")) {
                    strPPI.setText("Something is Not Right! No Changes were Made.");
                } else {
                    strPPI.setText("Your Request has been Sent! Once Verified, you will Get your Money Credited to your Requested Account in 48 Hours!");
                }
            }
        }
    }
}
