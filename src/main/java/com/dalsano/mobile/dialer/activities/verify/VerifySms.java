/*
 * Checks the one-time code sent by SMS and, once the server accepts it, either sets up the SIP
 * account or hands over to number selection. onCreate relaunches through the launcher when no
 * Linphone core exists, reads phone and country from the intent, and starts a 60-second
 * ResendTimer that keeps the resend link disabled. The resend link runs LoginTask to request a new
 * code. The Login button runs VerifyOtpTask, whose AuthInterceptor saves session tokens from the
 * reply headers. A verified reply with a SIP username runs configureAccount, applyMediaSettings
 * and goToHome in that order; without a username, openSelectNumber passes the mobile number and
 * code on.
 */
package com.dalsano.mobile.dialer.activities.verify;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import api.AccountServiceGrpc;
import api.LoginRequest;
import api.LoginResponse;
import api.VerifyRequest;
import api.VerifyResponse;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.launcher.LinphoneLauncherActivity;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.ImeiStore;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.selectNumberPage.SelectNumberActivity;
import com.dalsano.mobile.dialer.settings.SettingsManager;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.util.concurrent.TimeUnit;

import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;

public class VerifySms extends Activity {
    Button loginButton;
    EditText otpInput;
    LinearLayout backLayout;
    TextView resendText, timerText;
    String phone, country;
    private ProgressBar progressBar;
    ResendTimer resendTimer;
    /**
     * Length of the resend countdown; ResendTimer.onFinish re-enables the link when it runs out.
     */
    private final long countdownMillis = 60000;
    private final long otpTimeoutMillis = 16000;
    /**
     * Tick period, giving one timer-label update per second.
     */
    private final long tickMillis = 1000;
    /**
     * Read only in onCreate; a fresh instance has it false, so the countdown starts there.
     */
    boolean timerRunning = false;
    /**
     * Code last parsed by VerifyOtpTask, written as digits without leading zeros; onVerifyResult
     * uses it as the SIP password or passes it to number selection.
     */
    String otp = "";


    public VerifySms() {
    }

    /**
     * Asks the server to send a fresh code for the mobile number in params[0], which the resend
     * listener supplies.
     */
    private class LoginTask extends AsyncTask<String, Void, LoginResponse> {
        private ManagedChannel channel;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected LoginResponse doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(LoginResponse result) {
            onLoginResult(result);
        }

        protected LoginResponse login(String... params) {
            String mobileNumber = params[0];
            LoginResponse response;

            // An empty configured port becomes 0; otherwise the configured text is parsed.
            int port = 0;
            if (!TextUtils.isEmpty(AppConfig.serverPort)) {
                port = Integer.valueOf(AppConfig.serverPort);
            }

            try {
                channel = ManagedChannelBuilder.forAddress(
                        AppConfig.serverHost,
                        port).useTransportSecurity().build();
                // Every request from this task sets the resend flag; the blocking call runs on the
                // task's worker thread.
                response = AccountServiceGrpc.newBlockingStub(channel)
                        .login(
                                LoginRequest.newBuilder()
                                        .setMobile(mobileNumber)
                                        .setResend(true)
                                        .build());
                Log.e("----", "status=" + response.getStatus() + "status message" + response.getMessage());

                // The server message is kept so onLoginResult can show it when the status is
                // false.
                errorMessage = response.getMessage();

            } catch (Exception e) {
                // Any exception, including a failed connection, yields null, which onLoginResult
                // reports as an internal error.
                response = null;
            }
            return response;
        }

        protected void onLoginResult(LoginResponse loginResponse) {
            try {
                // Closes the channel built in login, waiting up to one second.
                channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (loginResponse != null) {
                // On success the link, already hidden by the click, is also disabled; after a
                // refusal or an error it is shown again so the user can retry.
                if (loginResponse.getStatus()) {
                    resendText.setEnabled(false);
                } else {
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Toast.makeText(VerifySms.this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    resendText.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(VerifySms.this, "An Internal error occurred", Toast.LENGTH_SHORT).show();
                resendText.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Sends the typed code with the mobile number, country, platform and device IMEI. params[0] is
     * the code and params[1] the mobile number.
     */
    private class VerifyOtpTask extends AsyncTask<String, Void, VerifyResponse> {
        private ManagedChannel channel;
        private String sipUsername;
        private String mobileNumber;
        private LoadingDialog progressDialog = new LoadingDialog(VerifySms.this);

        @Override
        protected void onPreExecute() {

            // The Login button stays disabled until onVerifyResult re-enables it, which each
            // result branch does.
            loginButton.setEnabled(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected VerifyResponse doInBackground(String... params) {
            return verifyOtp(params);
        }

        @Override
        protected void onPostExecute(VerifyResponse result) {
            onVerifyResult(result);
        }

        protected VerifyResponse verifyOtp(String... params) {
            VerifyResponse verifyResponse = null;
            int otp = 0;
            try {
                // Parsing to int drops leading zeros, so "012345" is sent as 12345 and stored in
                // the activity field as "12345". Non-numeric text leaves the local value at 0 and
                // the field unchanged.
                otp = Integer.parseInt(params[0]);
                VerifySms.this.otp = "" + otp;
            } catch (NumberFormatException ex) {

            }

            mobileNumber = params[1];

            int port = 0;
            if (!TextUtils.isEmpty(AppConfig.serverPort)) {
                port = Integer.valueOf(AppConfig.serverPort);
            }

            try {
                // Unlike LoginTask's channel, this one carries AuthInterceptor, so the tokens in
                // the verify reply's headers get saved.
                channel = ManagedChannelBuilder.forAddress(
                        AppConfig.serverHost,
                        port).useTransportSecurity().intercept(new AuthInterceptor()).build();

                ImeiStore imeiStore = new ImeiStore(VerifySms.this);
                verifyResponse = AccountServiceGrpc.newBlockingStub(channel)
                        .verify(VerifyRequest.newBuilder()
                                .setOtp(otp)
                                .setMobile(mobileNumber)
                                .setPlatform("android")
                                .setCountry(country)
                                .setImei(imeiStore.getDeviceIdImei())
                                .build());
            } catch (Exception e) {
                // Any exception becomes null and is logged; onVerifyResult then shows an internal
                // error.
                verifyResponse = null;
                Log.e("ExceptionVerify", "" + e.getMessage());
            }

            return verifyResponse;
        }

        protected void onVerifyResult(VerifyResponse verifyResponse) {
            try {
                channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (verifyResponse != null) {
                // getResult().getStatus() is the success flag; the message beside it is what a
                // refusal shows.
                if (verifyResponse.getResult().getStatus()) {
                    AppPreferences preferences = new AppPreferences(VerifySms.this);
                    if (verifyResponse.getUserId() != null) {
                        preferences.setUserId(verifyResponse.getUserId());
                    }
                    if (verifyResponse.getAccountNumber() != null) {
                        preferences.setAccountNumber(verifyResponse.getAccountNumber());
                    }
                    if (verifyResponse.getDomain() != null) {
                        preferences.setDomain(verifyResponse.getDomain());
                    }
                    // Mobile number and country are saved for every accepted code, whichever
                    // branch follows.
                    preferences.setMobile(mobileNumber);
                    preferences.setCountry(country);

                    // A non-blank username leads to SIP setup here; a blank one sends the user to
                    // number selection instead.
                    sipUsername = verifyResponse.getUsername();

                    if (sipUsername != null && sipUsername.trim().length() > 0) {
                        int transportPort;
                        TransportType transport;
                        // Maps the stored transport setting to a SIP port: 0 gives UDP on 5060, 1
                        // TCP on 5060, 2 TLS on 5061, and any other value falls back to UDP on
                        // 5060.
                        switch (preferences.getTransport()) {
                            case 0:
                                transport = TransportType.Udp;
                                transportPort = 5060;
                                break;
                            case 1:
                                transport = TransportType.Tcp;
                                transportPort = 5060;
                                break;
                            case 2:
                                transport = TransportType.Tls;
                                transportPort = 5061;
                                break;
                            default:
                                transport = TransportType.Udp;
                                transportPort = 5060;
                        }

                        // The username doubles as the display name, the auth user id and dial
                        // prefix are empty, and the activity's stored code is the password;
                        // configureAccount ends by opening the home screen.
                        configureAccount(
                                sipUsername,
                                "",
                                otp,
                                sipUsername,
                                "",
                                preferences.getDomain(),
                                transport,
                                transportPort,
                                preferences.getMediaEncryption(),
                                preferences.isProxyEnabled(),
                                preferences.getProxy(),
                                preferences.getProxyExpire());

                        // Saved after configureAccount returns; by then the activity has been
                        // finished on either of that method's paths.
                        preferences.setSipUsername(sipUsername);

                    } else {
                        openSelectNumber(mobileNumber, otp);
                    }
                    loginButton.setEnabled(true);

                } else {
                    if (verifyResponse.getResult().getMessage() != null && !verifyResponse.getResult().getMessage().isEmpty()) {
                        Toast.makeText(VerifySms.this, "" +
                                verifyResponse.getResult().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    loginButton.setEnabled(true);
                }
            } else {
                Toast.makeText(VerifySms.this, "An Internal error occurred", Toast.LENGTH_SHORT).show();
                loginButton.setEnabled(true);
            }
            // Dismissed after every branch, including those that navigate away.
            progressDialog.dismiss();


        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veify_sms);


        // Without a running core no SIP account can be set up, so the activity closes and the
        // launcher starts with this same intent, extras included.
        if (CoreManager.getCore() == null) {
            finish();
            startActivity(getIntent().setClass(this, LinphoneLauncherActivity.class));
            Log.e("logincore", "login----");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window resizes for the keyboard, and the keyboard starts hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        initViews();
        // 60000 ms in 1000 ms ticks gives about sixty label updates.
        resendTimer = new ResendTimer(countdownMillis, tickMillis);
        resendText.setText(Html.fromHtml("<u>Resend OTP</u>"));


        phone = getIntent().getStringExtra("phone");

        Log.e("mobile", "---" + phone);
        country = getIntent().getStringExtra("country");

        // The countdown starts with the link disabled, so a new code can be requested only after
        // onFinish.
        if (!timerRunning) {
            resendTimer.start();
            resendText.setEnabled(false);
            timerRunning = true;

        } else {
            resendTimer.cancel();
            timerRunning = false;

        }


        // Offline taps only show a toast. Online taps start LoginTask and hide the link until
        // LoginTask reports back.
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (new NetworkChecker(VerifySms.this).isConnected()) {
                    new LoginTask().execute(phone);
                    resendText.setVisibility(View.INVISIBLE);
                } else {
                    Toast.makeText(VerifySms.this, "Please connect internet", Toast.LENGTH_SHORT).show();
                }
            }

        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed code must be exactly six characters; digits are not checked here,
                // and verifyOtp's parse handles other text.
                if (otpInput.getText() != null && !(otpInput.getText().toString().trim()).isEmpty()) {

                    if (otpInput.getText().toString().trim().length() == 6) {

                        if (new NetworkChecker(VerifySms.this).isConnected())
                            new VerifyOtpTask().execute(otpInput.getText().toString().trim(), phone);
                        else
                            Toast.makeText(VerifySms.this, "Please connect internet", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VerifySms.this, "Please Enter Valid OTP", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    otpInput.setError("Please Enter Valid OTP");
                }

            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }


    @Override
    protected void onDestroy() {
        // Cancelling stops ticks and onFinish from touching views after the activity is gone.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {

        loginButton = findViewById(R.id.btn_login);
        otpInput = findViewById(R.id.edt_verify);
        resendText = findViewById(R.id.txtResend);
        timerText = findViewById(R.id.txtTimer);
        progressBar = findViewById(R.id.progress_login);
        progressBar.setVisibility(View.GONE);
        backLayout = findViewById(R.id.linear_back);

    }


    /**
     * The code is passed on under the "password" extra, and this activity finishes so Back does
     * not return to it.
     */
    private void openSelectNumber(String mobile, String password) {
        Intent intent = new Intent(VerifySms.this, SelectNumberActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("password", password);
        startActivity(intent);
        finish();
    }

    /**
     * Marks setup complete and the user as logged in, then opens the main activity with
     * isNewProxyConfig set. finishAffinity closes the activities of this task below it, so Back
     * cannot return to the sign-in screens.
     */
    private void goToHome() {
        AppPreferences preferences = new AppPreferences(this);
        SettingsManager.getInstance().markSetupComplete();
        startActivity(new Intent().setClass(this, LinphoneActivity.class)
                .putExtra("isNewProxyConfig", true));
        preferences.setLoggedIn(true);
        finishAffinity();
        finish();

    }


    /**
     * Registers the credentials and a proxy config with the core, makes that config the default
     * account, applies codec, proxy and encryption settings, then moves to the home screen. If the
     * core is gone, it restarts through the launcher and returns before changing anything.
     */
    public void configureAccount(
            String username,
            String userid,
            String password,
            String displayName,
            String prefix,
            String domainName,
            TransportType transportType,
            int transportPort,
            int mediaEncryption,
            boolean isProxyEnabled,
            String proxy,
            int proxyExpires) {
        Log.e("login", "login----");

        Core core = CoreManager.getCore();
        if (core == null) {
            finish();
            startActivity(getIntent().setClass(this, LinphoneLauncherActivity.class));
            Log.e("logincore", "login----");
            return;
        }

        // Credentials are registered for the given domain; the two null arguments are left unset.
        core.addAuthInfo(Factory.instance()
                .createAuthInfo(
                        username,
                        userid,
                        password,
                        null,
                        null,
                        domainName));

        ProxyConfig proxyConfig = core.createProxyConfig();
        // For username U and domain D the identity is sip:U@D; if it does not parse, no identity
        // address is set here.
        String identity = "sip:" + username + "@" + domainName;


        Address identityAddress = Factory.instance().createAddress(identity);
        if (identityAddress != null) {
            identityAddress.setDisplayName(displayName);
            proxyConfig.setIdentityAddress(identityAddress);
        }

        // With TLS on port 5061 and domain D this gives <sip:D:5061;transport=tls>; the enum name
        // is lower-cased to form the transport parameter.
        String serverAddr = "<sip:"
                + domainName
                + ":"
                + transportPort
                + ";transport="
                + transportType.name().toLowerCase()
                + ">";
        Log.e("proxy---", "" + serverAddr);
        Log.e("transportPort---", "" + transportPort);
        proxyConfig.setServerAddr(serverAddr);
        proxyConfig.setDialPrefix(prefix);

        // The config is added before being made default, and applyMediaSettings expects it to be
        // last in the core's list.
        core.addProxyConfig(proxyConfig);

        core.setDefaultProxyConfig(proxyConfig);
        applyMediaSettings(mediaEncryption, isProxyEnabled, proxy, proxyExpires);

        // goToHome runs after all core changes because it finishes this activity.
        goToHome();
    }


    private void applyMediaSettings(int mediaEncryption, boolean isProxyEnabled, String proxy, int proxyExpires) throws NullPointerException {
        SettingsManager settingsManager = SettingsManager.getInstance();

        // Enables G729, OPUS, PCMU and PCMA among the core's audio codecs; other codecs keep their
        // current state.
        for (PayloadType pt : CoreManager.getCore().getAudioPayloadTypes()) {
            if (pt.getMimeType().equals("G729")) {
                pt.enable(true);
            } else if (pt.getMimeType().equals("OPUS")) {
                pt.enable(true);
            } else if (pt.getMimeType().equals("PCMU")) {
                pt.enable(true);
            } else if (pt.getMimeType().equals("PCMA")) {
                pt.enable(true);
            }
        }

        // The proxy override and the expiry are applied only when the stored proxy setting is
        // enabled.
        if (isProxyEnabled)

        {
            ProxyConfig prxCfg = null;
            Core core = CoreManager.getCore();
            if (core != null) {

                ProxyConfig[] proxyConfigs = core.getProxyConfigList();
                Log.e("proxyConfigs", "length" + proxyConfigs.length);
                // The account just added is the last of the list.
                if (proxyConfigs.length > 0) {
                    prxCfg = proxyConfigs[proxyConfigs.length - 1];
                } else
                    org.linphone.core.tools.Log.e("[Account Settings] Proxy config not found !");
            }


            if (prxCfg != null) {
                prxCfg.edit();
                // The stored proxy string replaces the server address and becomes the route; if it
                // does not parse, the config keeps the address configureAccount set.
                Address address = Factory.instance().createAddress(proxy);
                if (address != null) {
                    prxCfg.setServerAddr(address.asString());
                    if (isProxyEnabled) {
                        prxCfg.setRoute(address.asString());
                    }
                }
                prxCfg.done();
            } else {
                org.linphone.core.tools.Log.e("[Account Settings] No proxy config !");
            }

            // Expiry is set in its own edit/done pair on the same config.
            if (prxCfg != null) {
                prxCfg.edit();
                try {
                    prxCfg.setExpires(proxyExpires);
                } catch (NumberFormatException nfe) {
                    org.linphone.core.tools.Log.e(nfe);
                }
                prxCfg.done();
            } else {
                org.linphone.core.tools.Log.e("[Account Settings] No proxy config !");
            }

        }

        // Stored encryption codes map 0 to None, 1 to SRTP, 2 to ZRTP and 3 to DTLS; any other
        // value means None.
        switch (mediaEncryption)

        {
            case 0:
                settingsManager.setMediaEncryption(MediaEncryption.None);
                break;
            case 1:
                settingsManager.setMediaEncryption(MediaEncryption.SRTP);
                break;
            case 2:
                settingsManager.setMediaEncryption(MediaEncryption.ZRTP);
                break;
            case 3:
                settingsManager.setMediaEncryption(MediaEncryption.DTLS);
                break;
            default:
                settingsManager.setMediaEncryption(MediaEncryption.None);
        }
    }

    /**
     * Reads session tokens from the verify call's response headers and leaves requests and
     * responses unchanged.
     */
    public class AuthInterceptor implements ClientInterceptor {

        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
                MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
            return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                @Override
                public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
                    super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                        @Override
                        protected ClientCall.Listener<RespT> delegate() {
                            return super.delegate();
                        }

                        @Override
                        public void onHeaders(Metadata headers) {
                            Metadata.Key<String> accessTokenKey = Metadata.Key.of("access-token",
                                    Metadata.ASCII_STRING_MARSHALLER);
                            Metadata.Key<String> refreshTokenKey = Metadata.Key.of("refresh-token",
                                    Metadata.ASCII_STRING_MARSHALLER);

                            // Store the session tokens returned in the response headers
                            if (headers.containsKey(accessTokenKey) && headers.containsKey(refreshTokenKey)) {
                                AppPreferences preferences = new AppPreferences(VerifySms.this);

                                // Only a reply carrying both tokens updates preferences; one token
                                // alone leaves the saved pair as it was.
                                String accessToken = headers.get(accessTokenKey);
                                preferences.setAccessToken(accessToken);

                                String refreshToken = headers.get(refreshTokenKey);
                                preferences.setRefreshToken(refreshToken);

                            }


                            // Headers are passed on so the stub still receives them.
                            super.onHeaders(headers);
                        }
                    }, headers);
                }
            };
        }
    }

    /**
     * Resend Timer
     */

    public class ResendTimer extends CountDownTimer {
        /**
         * Counts down from millisInFuture, calling onTick every interval on the thread that
         * created it, here the main thread in onCreate.
         */
        public ResendTimer(long millisInFuture, long interval) {
            super(millisInFuture, interval);
        }

        @Override
        public void onFinish() {
            // Re-enables the resend link when the countdown ends; LoginTask's success path
            // disables it again.
            resendText.setEnabled(true);
            resendText.setAlpha(1.0f);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows one second less than the time left: 60000 ms shows 59s and 2000 ms shows 1s,
            // while exactly 1000 ms is special-cased to 0s.
            if (millisUntilFinished == 1000) {
                timerText.setText("0" + "s");
            } else {
                timerText.setText((((millisUntilFinished) - 1000) / 1000) + "s");
                if (timerText.getText().toString().equalsIgnoreCase("0s")) {
                }
            }

        }
    }


}
