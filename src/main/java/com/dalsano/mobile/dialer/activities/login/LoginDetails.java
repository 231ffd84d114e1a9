/*
 * Sign-up screen that takes first name, last name, email and phone number, then registers them
 * with the account server over gRPC and, on success, opens SMS verification. On creation it starts
 * FetchConfigTask, which asks the server for configuration by package name, saves it to
 * AppPreferences and sets appId. The register button needs that appId; while it is empty, a tap
 * starts another fetch instead of registering. countryCode starts at 237 and is replaced by
 * onCountryPicked, and it is put in front of the typed phone number in the request. Both tasks
 * open a TLS channel from AppConfig's host and port on a background thread and close it in
 * onPostExecute on the UI thread.
 */
package com.dalsano.mobile.dialer.activities.login;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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
import api.ConfigRequest;
import api.ConfigResponse;
import api.RegisterRequest;
import api.RegisterResponse;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.allreadylogin.AllreadyLogin;
import com.dalsano.mobile.dialer.activities.launcher.LinphoneLauncherActivity;
import com.dalsano.mobile.dialer.activities.verify.VerifySms;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.utils.CountryFlags;
import com.dalsano.mobile.dialer.utils.CountryPicker;
import com.dalsano.mobile.dialer.utils.CountryPickerDialog;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.util.concurrent.TimeUnit;

/**
 * Implements CountryPickListener so the picker dialog opened from countryLayout can report the
 * chosen country back through onCountryPicked.
 */
public class LoginDetails extends Activity implements CountryPickListener {

    EditText phoneField,emailField,firstNameField,lastNameField;
    LinearLayout countryLayout;
    ImageView flagImage;
    Button loginButton;
    TextView countryText,loginText;
    private ProgressBar progressBar;
    /**
     * Empty until FetchConfigTask succeeds; it is written on the fetch's background thread and
     * read by the register click handler.
     */
    public  String appId = "";
    /**
     * Dial code digits with no leading "+", for example "237", concatenated straight in front of
     * the phone number when registering.
     */
    public String countryCode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_details);
        // With no core, this closes the screen and restarts through the launcher, reusing this
        // intent so its extras go along; the return skips all view setup.
        if (CoreManager.getCore() == null) {
            finish();
            startActivity(getIntent().setClass(LoginDetails.this, LinphoneLauncherActivity.class));
            Log.e("logincore","login----");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        initViews();
        // The fetch starts at once so that appId is usually set by the time the user submits.
        new FetchConfigTask().execute();
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in a fixed order (first name, last name, email, email format, phone),
                // and the first failing field shows its error and stops the click.
                if (firstNameField.getText() == null || firstNameField.getText().toString().trim().isEmpty()) {
                    firstNameField.setError("Please Enter First Name");
                    return;
                }
                if (lastNameField.getText() == null || lastNameField.getText().toString().trim().isEmpty()) {
                    lastNameField.setError("Please Enter Last Name");
                    return;
                }
                if (emailField.getText() == null || emailField.getText().toString().trim().isEmpty()) {
                    emailField.setError("Please Enter Email");
                    return;
                }
                if(!isValidEmail(emailField.getText().toString().trim())){
                    emailField.setError("Please Enter Valid Email");
                    return;
                }

                // Only emptiness is checked for the phone; the trimmed text is sent as typed.
                if (phoneField.getText() == null || phoneField.getText().toString().trim().isEmpty() ) {
                    phoneField.setError("Enter valid Mobile Number");
                    return;
                }
                // Without an app id the configuration has to be fetched again first
                if (appId == null || appId.isEmpty()){

                    // A new fetch is started but the click still returns, so the user has to tap
                    // again once appId has arrived.
                    if (new NetworkChecker(LoginDetails.this).isConnected()){
                        new FetchConfigTask().execute();
                    }else
                        Toast.makeText(LoginDetails.this,"Please connect internet", Toast.LENGTH_SHORT).show();
                    return;

                }
                // Guards against an empty dial code, which would send the phone number with no
                // country prefix.
                if (countryCode == null || countryCode.isEmpty()){
                    Toast.makeText(LoginDetails.this,"Please select Country", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!new NetworkChecker(LoginDetails.this).isConnected()){
                    Toast.makeText(LoginDetails.this,"Please connect internet", Toast.LENGTH_SHORT).show();
                    return;
                }
                // RegisterTask reads these by index, so the order must stay first name, last name,
                // email, full phone, appId; with countryCode "237" and phone "612345678" the phone
                // sent is "237612345678".
                new RegisterTask().execute(firstNameField.getText().toString().trim(),lastNameField.getText().toString().trim(),emailField.getText().toString().trim(),countryCode+phoneField.getText().toString().trim(),appId);
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the selection through onCountryPicked on this activity.
                CountryPicker.show(new CountryPickerDialog(LoginDetails.this),LoginDetails.this);
            }
        });
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen for users who already have an account; this screen stays on the
                // back stack.
                Intent allreadyLogin=new Intent(LoginDetails.this, AllreadyLogin.class);
                startActivity(allreadyLogin);
            }
        });

    }



    /**
     * Binds the views first because showDefaultCountry writes to countryText and flagImage, which
     * are still null before this.
     */
    private void initViews() {
        loginButton=findViewById(R.id.btn_login);
        firstNameField=findViewById(R.id.edt_first_name);
        lastNameField=findViewById(R.id.edt_second_name);
        emailField=findViewById(R.id.edt_email);
        phoneField = findViewById(R.id.edt_phonenumber);
        countryLayout = findViewById(R.id.linear_country);
        flagImage = findViewById(R.id.image_flag);
        countryText = findViewById(R.id.txt_country);
        progressBar = findViewById(R.id.progress_login);
        loginText = findViewById(R.id.txt_login);
        progressBar.setVisibility(View.GONE);
        showDefaultCountry();
    }


    /**
     * Hands the sign-up data to VerifySms as extras; isLogin false marks the sign-up path, the
     * last name goes under the key "secondName", and phoneNumber already includes the dial code,
     * which is also passed on its own.
     */
    private void openVerifySms(String firstName,String lastName,String email,String phoneNumber,String countryCode,String appId) {
        Intent verification = new Intent(LoginDetails.this,VerifySms.class);
        verification.putExtra("isLogin",false);
        verification.putExtra("firstName",firstName);
        verification.putExtra("secondName",lastName);
        verification.putExtra("email",email);
        verification.putExtra("phone",phoneNumber);
        verification.putExtra("country",countryCode);
        verification.putExtra("appId", appId);
        startActivity(verification);
    }

    /**
     * Preselects dial code 237 with flag "cm", so countryCode is set before any pick and the label
     * reads "+237 -".
     */
    private void showDefaultCountry() {
        countryText.setText("+"+  "237" +" -");
        countryCode = "237";
        flagImage.setImageResource(CountryFlags.getFlagResource("cm"));
    }

    @Override
    public void onCountryPicked(String name, String dialCode, String flagCode) {
        if (flagCode != null && !flagCode.isEmpty()){
            flagImage.setImageResource(CountryFlags.getFlagResource(flagCode));
        }
        if (dialCode != null && !dialCode.isEmpty()){
            countryText.setText("+"+  dialCode +" -");
            countryCode = dialCode;
        }
    }

    /**
     * TextUtils.isEmpty rejects both null and "", and the email pattern has to match the whole
     * text, not just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Runs one registration off the UI thread; the fields keep the submitted values so
     * onRegisterResult can pass them to verification.
     */
    private class RegisterTask extends AsyncTask<String,Void,String> {
        private LoadingDialog loader = new LoadingDialog(LoginDetails.this);
        private String firstName;
        private String lastName;
        private String email;
        private String phoneNumber;
        private String appId;
        private ManagedChannel client;
        /**
         * Holds the server's message, which is shown as a toast when the server rejects the
         * registration.
         */
        private String errorMessage;

        @Override
        protected String doInBackground(String... params) {
            return register(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onRegisterResult(result);
        }

        @Override
        protected void onPreExecute() {
            loader.showLoading();
            // Disabling the button blocks duplicate submissions; every branch of onRegisterResult
            // enables it again.
            loginButton.setEnabled(false);
            super.onPreExecute();
        }

        protected String register(String... params) {
            firstName = params[0];
            lastName = params[1];
            email = params[2];
            phoneNumber = params[3];
            appId = params[4];
            // An empty configured port becomes 0.
            final int port = TextUtils.isEmpty(AppConfig.serverPort) ? 0 : Integer.valueOf(AppConfig.serverPort);
            try {
                // The blocking stub holds this background thread until the server answers or the
                // call throws.
                client = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port).useTransportSecurity().build();
                RegisterResponse response = AccountServiceGrpc
                        .newBlockingStub(client)
                        .register(RegisterRequest.newBuilder()
                                .setAppId(appId)
                                .setEmail(email)
                                .setFirstName(firstName)
                                .setLastName(lastName)
                                .setPhone(phoneNumber)
                                .setResend(false)
                                .build());
                try {
                    AppConfig.configVersion = Integer.parseInt(countryCode);
                } catch(NumberFormatException nfe) {
                }
                Log.e("----", "status=" + response.getStatus()+ "status message"+response.getMessage());
                // Stored before the status check so the failure branch can show the server's
                // reason.
                errorMessage = response.getMessage();
                // On success the details are saved to preferences before reporting "true".
                if (response.getStatus()) {

                    AppPreferences preferences = new AppPreferences(LoginDetails.this);
                    preferences.setFirstName(firstName);
                    preferences.setLastName(lastName);
                    preferences.setEmail(email);
                    preferences.setMobile(phoneNumber);
                    // The result is one of three values: "true" for accepted, "false" for
                    // rejected, and null when an exception was thrown.
                    return "true";
                }
                return "false";

            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs on the UI thread, shuts the channel down, waits up to one second for it to end, and
         * then acts on the result.
         */
        protected void onRegisterResult(String result) {
            try {
                client.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            if (result != null && !result.isEmpty()) {
                if (result.equals("true")){
                    // countryCode here is the activity's current value read at result time, while
                    // appId is this task's copy of the submitted one.
                    openVerifySms(firstName,lastName,email,phoneNumber,countryCode,appId);
                    loginButton.setEnabled(true);
                }else {
                    loginButton.setEnabled(true);
                    Toast.makeText(LoginDetails.this, ""+  errorMessage, Toast.LENGTH_SHORT).show();
                }

            }else {
                loginButton.setEnabled(true);
                Toast.makeText(LoginDetails.this, "An Internal error occurred", Toast.LENGTH_SHORT).show();
            }
            // The loader is hidden after every outcome.
            loader.hideLoading();
        }
    }

    /**
     * Fetches server configuration for this app's package and stores it so registration and later
     * setup can use it.
     */
    private class FetchConfigTask extends AsyncTask<String,Void,String> {
        private ManagedChannel client;
        @Override
        protected String doInBackground(String... params) {
            return fetchConfig(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onFetchDone(result);
        }


        protected String fetchConfig(String... params) {
            final int port = TextUtils.isEmpty(AppConfig.serverPort) ? 0 : Integer.valueOf(AppConfig.serverPort);
            try {
                client = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port).useTransportSecurity().build();
                ConfigResponse config =  AccountServiceGrpc
                        .newBlockingStub(client)
                        .getConfig(ConfigRequest.newBuilder().setPackageName(getPackageName()).build());
                // Every value is saved to preferences; transport and media encryption are stored
                // as their numeric enum values.
                AppPreferences preferences = new AppPreferences(LoginDetails.this);
                preferences.setDomain(config.getDomain());
                preferences.setTransport(config.getTransport().getNumber());
                preferences.setMediaEncryption(config.getMediaEncryption().getNumber());
                preferences.setProxy(config.getProxy());
                preferences.setUseOutboundProxy(config.getUseOutboundProxy());
                preferences.setAppId(config.getAppId());
                preferences.setExpire(config.getExpire());
                // Setting appId here lets the register button proceed on its next tap.
                appId = config.getAppId();
                Log.e("appId--","app ---"+config.getAppId());
                Log.e("domain--","domain ---"+config.getDomain());
                Log.e("transport--","transport ---"+config.getTransport().getNumber());
                Log.e("getProxy--","getProxy ---"+config.getProxy());
                Log.e("getUseObproxy--","getUseObproxy ---"+config.getUseOutboundProxy());
                Log.e("appId--","app ---"+config.getAppId());
                Log.e("getExpire--","getExpire ---"+config.getExpire());
                return "true";

            } catch (Exception e) {
                Log.e("domainEx",""+e.getMessage());

                return null;
            }
        }
        /**
         * The result is not shown to the user; a failed fetch is only noticed when the register
         * button finds appId still empty.
         */
        protected void onFetchDone(String result) {
            try {
                client.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        }
    }

}
