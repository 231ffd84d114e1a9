/*
 * Lets a returning user enter a phone number and country dial code, sends them to the account
 * service over gRPC, and on success opens the SMS verification screen. onCreate first checks that
 * a core exists; if none does, it passes its own intent to the launcher activity and finishes.
 * Otherwise it wires the views and preselects a default country, after which onCountryPicked may
 * replace countryCode. A login tap starts a LoginTask, which opens a TLS channel in the background
 * and reports "true", "false" or null to handleResult on the main thread; handleResult closes the
 * channel and then opens verification or shows a toast.
 */
package com.dalsano.mobile.dialer.activities.allreadylogin;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import api.AccountServiceGrpc;
import api.LoginRequest;
import api.LoginResponse;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.launcher.LinphoneLauncherActivity;
import com.dalsano.mobile.dialer.activities.login.CountryPickListener;
import com.dalsano.mobile.dialer.activities.verify.VerifySms;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.utils.CountryFlags;
import com.dalsano.mobile.dialer.utils.CountryPicker;
import com.dalsano.mobile.dialer.utils.CountryPickerDialog;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.util.concurrent.TimeUnit;

public class AllreadyLogin extends Activity implements CountryPickListener {

    Button loginButton;
    ProgressBar progressBar;
    EditText phoneInput;
    ImageView flagImage;
    TextView countryText;
    LinearLayout countryLayout;
    LinearLayout backLayout;
    /**
     * Holds the bare dial code without a plus, e.g. "237"; it is put in front of the phone number
     * to form the mobile value sent to the server.
     */
    String countryCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_all_ready_login);

        // The current intent is reused with only its target class changed, so any extras it
        // carries reach the launcher; this activity finishes without wiring any views.
        if (CoreManager.getCoreOrNull() == null) {
            finish();
            startActivity(getIntent().setClass(this, LinphoneLauncherActivity.class));
            Log.e("logincore","login----");
        } else {
            // setStatusBarColor needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect, and both
            // need API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorStatus));
            }
            // initViews must run first, because setDefaultCountry writes to countryText and
            // flagImage, which are only assigned in initViews.
            initViews();
            setDefaultCountry();
        }
    }

    private void setDefaultCountry() {
        // The label shows the code with a plus and a trailing dash, e.g. "+237 -", while
        // countryCode keeps only the digits.
        countryText.setText("+237"+" -");
        countryCode = "237";
        flagImage.setImageResource(CountryFlags.getFlagResource("cm"));
    }

    private void initViews(){
        loginButton = (Button) findViewById(R.id.btn_login);
        progressBar = (ProgressBar) findViewById(R.id.progress_login);
        progressBar.setVisibility(View.GONE);
        phoneInput = (EditText) findViewById(R.id.edt_phonenumber);
        flagImage = (ImageView) findViewById(R.id.image_flag);
        countryText = (TextView) findViewById(R.id.txt_country);
        backLayout = (LinearLayout) findViewById(R.id.linear_back);
        countryLayout = (LinearLayout) findViewById(R.id.linear_country);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input made only of whitespace counts as empty, and the trimmed number is what
                // gets sent.
                if(phoneInput.getText().toString() == null || phoneInput.getText().toString().trim().isEmpty()){
                    Toast.makeText(AllreadyLogin.this,"Enter valid phone number",Toast.LENGTH_SHORT).show();
                }else {
                    // Order matters: sendLoginRequest reads the number from param[0] and the dial
                    // code from param[1].
                    new LoginTask().execute(phoneInput.getText().toString().trim(), countryCode);
                }
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPickerDialog picker = new CountryPickerDialog(AllreadyLogin.this);
                CountryPicker.show(picker,AllreadyLogin.this);
            }
        });

    }

    @Override
    public void onCountryPicked(String name, String dialCode, String code) {
        // Each value is applied only when non-empty, so a pick with an empty dial code changes the
        // flag but keeps the previous label and countryCode.
        if (code != null&&!code.isEmpty())
            flagImage.setImageResource(CountryFlags.getFlagResource(code));
        if(dialCode !=null && !dialCode.isEmpty()){
            countryText.setText("+"+dialCode+" -");
            countryCode = dialCode;
        }
    }

    /**
     * Each click creates a new task, because an AsyncTask can execute only once. phone, country
     * and errorMessage are written in the background and read later by handleResult on the main
     * thread.
     */
    private class LoginTask extends AsyncTask<String, Object, String> {

        private LoadingDialog loadingDialog = new LoadingDialog(AllreadyLogin.this);
        private ManagedChannel channel;
        private String errorMessage;
        String country;
        String phone;

        @Override
        protected String doInBackground(String... param) {
            return sendLoginRequest(param);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
            // The button stays disabled while the request runs. handleResult re-enables it on
            // every path.
            loginButton.setEnabled(false);
            super.onPreExecute();
        }


        // Returns "true" or "false" from the server's status, or null when the request fails
        protected String sendLoginRequest(String ...param) {

            // Kept in fields so handleResult can build the extras; country "237" and phone
            // "612345678" give mobile "237612345678".
            phone    = param[0];
            country    = param[1];
            // An empty serverPort leaves the port at 0 instead of parsing it.
            int port = 0;
            if (!TextUtils.isEmpty(AppConfig.serverPort))
                port = Integer.valueOf(AppConfig.serverPort);

            try {
                // The channel is stored in a field so handleResult can shut it down after the
                // blocking call returns.
                channel = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port)
                        .useTransportSecurity()
                        .build();
                final   LoginResponse userResponse = AccountServiceGrpc.newBlockingStub(channel)
                            .login(LoginRequest.newBuilder()
                                    .setMobile(country+phone)
                                    .build());
                Log.e("----","status="+userResponse.getStatus()+"status message" +
                        ""+ userResponse.getMessage());

                // The message is saved whatever the status, so the failure path can show the
                // server's own text.
                errorMessage = userResponse.getMessage();
                if (userResponse.getStatus()){
                    return "true";
                }

                else {
                    return "false";
                }
            } catch (Exception e) {
                // Any exception, whether from building the channel or from the call, becomes null,
                // which handleResult reports as an internal error.
                return null;
            }

        }

        protected void handleResult(String result) {

            progressBar.setVisibility(View.GONE);

            try {
                // Waits up to one second on the main thread for the channel to close; if
                // interrupted, the thread's interrupt flag is set again.
                channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                loginButton.setEnabled(true);
                Thread.currentThread().interrupt();
            }

            // null means the request itself failed, so only the generic message is shown.
            if (result == null || result.isEmpty()) {
                loginButton.setEnabled(true);

                Toast.makeText(AllreadyLogin.this,"An Internal error occurred",Toast.LENGTH_SHORT).show();
            } else {
                // Verification gets isLogin, the full number (dial code plus number) as phone, and
                // the bare dial code as country.
                if (result.equals("true")) {
                    Intent mNewNumberVerifySmsActivity;
                    mNewNumberVerifySmsActivity =  new Intent(
                            AllreadyLogin.this, VerifySms.class);

                    mNewNumberVerifySmsActivity.putExtra("isLogin",true);
                    mNewNumberVerifySmsActivity.putExtra("phone", country+phone);
                    mNewNumberVerifySmsActivity.putExtra("country", country);
                    startActivity(mNewNumberVerifySmsActivity);
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(true);
                    // Shows the server's message when it sent one, and generic text otherwise.
                    if(errorMessage != null && !errorMessage.isEmpty()){
                        Toast.makeText(AllreadyLogin.this,errorMessage+"",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AllreadyLogin.this,"An Internal error occurred",Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The dialog shown in onPreExecute is dismissed after every branch.
            loadingDialog.dismiss();
        }
    }

}
