/*
 * Lets a user pick one of up to five numbers offered by a gRPC number service, confirm the pick
 * with that service, and then register a SIP account for it on the Linphone core. onCreate sets up
 * the views and starts a FetchNumbersTask, and the refresh and login controls start further fetch
 * or LoginTask runs. Both tasks build a TLS channel, send the mobile number and stored access
 * token as call headers, block on the call in the background, and report back on the main thread.
 * After a successful selection, registerAccount and configureProxy build the account, codecs,
 * outbound proxy and media encryption, and openMainAndExit moves to the dialer. The tasks share
 * the activity's mobileNumber, password, nextPage and preference objects.
 */
package com.dalsano.mobile.dialer.activities.selectnumber;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import proto.SelectNumberReply;
import proto.SelectNumberRequest;
import proto.NumberListRequest;
import proto.NumberListReply;
import proto.NumberServiceGrpc;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.launcher.LinphoneLauncherActivity;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;

public class LoginActivity extends Activity {
    Button loginButton;
    ProgressBar loginProgress, circularProgress;
    LinearLayout backLayout;
    RadioGroup didGroup;
    RadioButton didOption1, didOption2, didOption3, didOption4, didOption5;
    /**
     * Preferences read for the account and transport settings, and written in openMainAndExit to
     * mark the user as logged in.
     */
    AppPreferences accountSettings;
    /**
     * Taken from the "mobile" intent extra and sent as the "mobile" header on every number-service
     * call.
     */
    String mobileNumber;
    /**
     * Taken from the "password" intent extra and used as the SIP password when the account is
     * registered.
     */
    String password;
    /**
     * Page asked for by the next fetch. It starts at 1, goes up by one after each successful
     * fetch, and goes back to 1 after a refused one. For example, the first fetch asks for page 1
     * and moves it to 2, so the next refresh asks for page 2.
     */
    int nextPage = 1;
    ImageView refreshImage;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Without a core the screen cannot register an account, so it closes and relaunches the
        // launcher with the same intent and extras. None of the views or listeners below are set
        // up in that case.
        if (CoreManager.getCore() == null) {
            finish();
            startActivity(getIntent().setClass(this, LinphoneLauncherActivity.class));
            Log.e("logincore","login----");
        }else {

            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
            }

         loginButton = (Button) findViewById(R.id.btn_login);
        circularProgress = (ProgressBar) findViewById(R.id.progress_circular);
        loginProgress = (ProgressBar) findViewById(R.id.progress_login);
        didGroup = (RadioGroup) findViewById(R.id.radio_groupId);
        backLayout = (LinearLayout) findViewById(R.id.linear_back);
        refreshImage = (ImageView) findViewById(R.id.img_refresh);

        didOption1 = (RadioButton) findViewById(R.id.radio_did_1);
        didOption2 = (RadioButton) findViewById(R.id.radio_did_2);
        didOption3 = (RadioButton) findViewById(R.id.radio_did_3);
        didOption4 = (RadioButton) findViewById(R.id.radio_did_4);
        didOption5 = (RadioButton) findViewById(R.id.radio_did_5);

        accountSettings = new AppPreferences(LoginActivity.this);

        mobileNumber = getIntent().getStringExtra("mobile");
        password = getIntent().getStringExtra("password");
        // Needed by openMainAndExit, which runs only after a successful login and so after this
        // assignment.
        settings = SettingsManager.getInstance();


        // load number on start
        new FetchNumbersTask(nextPage).execute();

        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page comes from nextPage at click time. The three empty strings reach
                // fetchNumbers but do not go into the request.
                if (new NetworkChecker(LoginActivity.this).isConnected()) {
                    Log.e("intCount","intCount---"+nextPage);
                    new FetchNumbersTask(nextPage).execute("", "", "");
                } else {
                    Toast.makeText(LoginActivity.this, "Please connect internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId gives -1 when nothing is checked, so the positive check
                // rejects an empty selection.
                int selectedId = didGroup.getCheckedRadioButtonId();
                if (selectedId > 0) {
                    RadioButton radioBt = (RadioButton) findViewById(selectedId);
                    // The button's label is the number sent to the server. A blank label, as on a
                    // button no fetch has filled, is treated as no selection.
                    if (radioBt.getText().toString() != null && !radioBt.getText().toString().trim().isEmpty()) {
                        if (new NetworkChecker(LoginActivity.this).isConnected()) {
                            // The LoginTask constructor disables the login button at once, so a
                            // second tap cannot start a parallel login before the first one
                            // reports back.
                            new LoginTask(radioBt.getText().toString()).execute();
                        } else {
                            Toast.makeText(LoginActivity.this, "Please connect internet", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "please select number", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "please select number", Toast.LENGTH_SHORT).show();

                }
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    }

    /**
     * Shared settings singleton, set in onCreate and used when the account setup finishes.
     */
    private SettingsManager settings;


    /**
     * Background fetch of one page of selectable numbers. fetchNumbers returns "true" on success,
     * "false" when the server refuses, or null on any exception, and showNumbers turns that result
     * into UI changes.
     */
    private class FetchNumbersTask extends AsyncTask<String, Void, String> {
        /**
         * Opened in fetchNumbers and shut down in showNumbers, so each task uses and closes its
         * own channel.
         */
        private ManagedChannel httpClient;
        List<String> numbers = new ArrayList<>();
        /**
         * Holds the server's message even on success, but it is only shown when the reply is
         * unsuccessful.
         */
        String lastError;
        int pageIndex = 0;

        /**
         * The page is captured when the task is created, so later changes to nextPage do not
         * alter a request already made.
         */
        private FetchNumbersTask(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        protected String doInBackground(String... args) {
            return fetchNumbers(args);
        }

        /**
         * Runs on the main thread through onPostExecute.
         */
        protected void showNumbers(String result) {
            try {
                // Waits up to one second on the main thread for the channel to close before the UI
                // is updated.
                httpClient.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // null or empty means the call threw, including any gRPC status error.
            if (result == null || result.isEmpty()) {
                Toast.makeText(LoginActivity.this, "An internal error Occurred", Toast.LENGTH_SHORT).show();
            } else if (result.equals("true")) {
                // All five options are hidden first, and then one is shown for each returned
                // number, up to five. For example, three numbers show options 1 to 3 and leave 4
                // and 5 hidden. Numbers after the fifth are ignored, and an empty list leaves the
                // options unchanged.
                if (numbers != null && !numbers.isEmpty()) {
                    didOption1.setVisibility(View.GONE);
                    didOption2.setVisibility(View.GONE);
                    didOption3.setVisibility(View.GONE);
                    didOption4.setVisibility(View.GONE);
                    didOption5.setVisibility(View.GONE);

                    for (int i = 0; i < numbers.size(); i++) {
                        if (i == 0) {
                            didOption1.setText(numbers.get(0));
                            didOption1.setVisibility(View.VISIBLE);
                        }
                        else if (i == 1) {
                            didOption2.setText(numbers.get(1));
                            didOption2.setVisibility(View.VISIBLE);
                        }
                        else if (i == 2) {
                            didOption3.setText(numbers.get(2));
                            didOption3.setVisibility(View.VISIBLE);
                        } else if (i == 3) {
                            didOption4.setText(numbers.get(3));
                            didOption4.setVisibility(View.VISIBLE);
                        } else if (i == 4) {
                            didOption5.setText(numbers.get(4));
                            didOption5.setVisibility(View.VISIBLE);
                        } else if (i == 2) {
                            didOption3.setText(numbers.get(2));
                            didOption3.setVisibility(View.VISIBLE);
                        }
                    }

                }
            } else {
                // A refused page restarts paging, so the next refresh asks for page 1 again.
                LoginActivity.this.nextPage = 1;
                Toast.makeText(LoginActivity.this, lastError, Toast.LENGTH_SHORT).show();

            }
        }

        protected String fetchNumbers(String... args) {
            AppPreferences accountSettings = new AppPreferences(LoginActivity.this);
            Metadata headers = new Metadata();
            // Both headers are ASCII metadata attached to the blocking stub, so they go with this
            // single call.
            headers.put(Metadata.Key.of("mobile", Metadata.ASCII_STRING_MARSHALLER), mobileNumber);
            headers.put(Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER), accountSettings.getAccessToken());
            int serverPortNumber;
            // The port is stored as a string, and an empty value becomes 0.
            if (TextUtils.isEmpty(AppConfig.serverPort)) {
                serverPortNumber = 0;
            } else {
                serverPortNumber = Integer.valueOf(AppConfig.serverPort);
            }
            try {
                // useTransportSecurity makes the channel use TLS to AppConfig.serverHost.
                httpClient = ManagedChannelBuilder.forAddress(AppConfig.serverHost, serverPortNumber).useTransportSecurity().build();
                NumberListReply result = MetadataUtils.attachHeaders(NumberServiceGrpc.newBlockingStub(httpClient), headers)
                        .getNumbers(NumberListRequest.newBuilder().setPage(pageIndex).build());
                lastError = result.getResult().getMessage();
                if(result.getResult().getSuccess()) {
                    // nextPage is changed here on the background thread, before onPostExecute
                    // runs.
                    LoginActivity.this.nextPage = LoginActivity.this.nextPage + 1;
                    numbers = result.getNumbersList();
                    return "true";
                }
                return "false";
            } catch (StatusRuntimeException e) {
                // Every gRPC status error, whatever its code, ends as null and the generic error
                // toast.
                if (e.getStatus().getCode() == io.grpc.Status.Code.PERMISSION_DENIED) {

                } else if (e.getStatus().getCode() == io.grpc.Status.Code.UNAUTHENTICATED) {
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showNumbers(result);
        }
    }

    /**
     * Confirms the chosen number with the number service and, on success, registers it as the SIP
     * account. It returns "true", "false" or null like FetchNumbersTask.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        private ManagedChannel httpClient;
        /**
         * Server message for the selection, shown when the server refuses it.
         */
        String replyMessage;
        String selectedNumber;

        @Override
        protected String doInBackground(String... args) {
            return login(args);
        }

        /**
         * Runs on the main thread. It restores the button and progress bar and closes the channel.
         * A "true" result needs no toast, because the registration posted earlier already moves on
         * to the dialer.
         */
        protected void showLoginResult(String result) {

            loginButton.setEnabled(true);
            loginProgress.setVisibility(View.GONE);
            try {
                httpClient.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (result == null || result.isEmpty()) {
                Toast.makeText(LoginActivity.this, "An internal error Occurred ", Toast.LENGTH_SHORT).show();
            } else if (result.equals("false")) {
                Toast.makeText(LoginActivity.this, "" + replyMessage, Toast.LENGTH_SHORT).show();
            }

        }

        protected String login(String... args) {
            AppPreferences accountSettings = new AppPreferences(LoginActivity.this);
            Metadata headers = new Metadata();
            headers.put(Metadata.Key.of("mobile", Metadata.ASCII_STRING_MARSHALLER), mobileNumber);
            headers.put(Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER), accountSettings.getAccessToken());
            int serverPortNumber;
            if (TextUtils.isEmpty(AppConfig.serverPort)) {
                serverPortNumber = 0;
            } else {
                serverPortNumber = Integer.valueOf(AppConfig.serverPort);
            }
            try {

                httpClient = ManagedChannelBuilder.forAddress(AppConfig.serverHost, serverPortNumber).useTransportSecurity().build();
                SelectNumberReply result = MetadataUtils.attachHeaders(NumberServiceGrpc.newBlockingStub(httpClient), headers)
                        .selectNumber(SelectNumberRequest.newBuilder().setNumber(selectedNumber).build());
                // replyMessage is read on the main thread after doInBackground has returned.
                replyMessage = result.getMessage();
                Log.e("reply", "" + result.getSuccess());
                if (result.getSuccess()) {

                    Log.e("getTranport---",""+accountSettings.getTransport());
                    TransportType transport;
                    int transportPort;
                    // The stored transport index maps to a transport and port: 0 gives UDP on
                    // 5060, 1 gives TCP on 5060, 2 gives TLS on 5061, and any other value falls
                    // back to UDP on 5060.
                    switch (accountSettings.getTransport()) {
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
                    // The selected number is both the SIP username and the display name. The user
                    // id and dial prefix are empty, and the password comes from the launching
                    // intent. The SIP core and the screens are used on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            registerAccount(selectedNumber.trim(), "", password.trim(), selectedNumber.trim(), "", accountSettings.getDomain(),
                                    transport, transportPort, accountSettings.getMediaEncryption(), accountSettings.isProxyEnabled(),
                                    accountSettings.getProxy(), accountSettings.getProxyExpire());
                        }
                    });

                    // Saved in the background while the posted registration may still be waiting
                    // on the main thread.
                    accountSettings.setDidNumberContact(selectedNumber);

                    return "true";

                } else {
                    return "false";
                }
            } catch (StatusRuntimeException e) {
                if (e.getStatus().getCode() == io.grpc.Status.Code.PERMISSION_DENIED) {

                } else if (e.getStatus().getCode() == io.grpc.Status.Code.UNAUTHENTICATED) {
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showLoginResult(result);
        }

        /**
         * The constructor runs on the caller's main thread, so the button is disabled and the
         * progress shown before doInBackground starts.
         */
        private LoginTask(String selectedNumber) {
            this.selectedNumber = selectedNumber;
            // Disable button and show progress bar
            loginButton.setEnabled(false);
            loginProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds auth info for the user on the domain and builds a proxy config whose identity is "sip:"
     * + username + "@" + domainName. It then makes that config the default, applies codecs and
     * proxy options, and leaves for the dialer. It must run on the main thread, as LoginTask
     * arranges.
     */
    public void registerAccount(String username, String userid, String password, String displayName,
                                String prefix, String domainName, TransportType transportType, int transportPort, int mediaEncryption, boolean isProxyEnabled, String proxy, int proxyExpires) {
        Core mCore = CoreManager.getCore();
        // With no core nothing is registered and the screen stays open.
        if (mCore == null) return;
        /*Create account info and proxy config here*/
        mCore.addAuthInfo(Factory.instance().createAuthInfo(username, userid, password, null, null, domainName));
        ProxyConfig proxyConfig = mCore.createProxyConfig();

        String identity = "sip:" + username + "@" + domainName;
        Address identityAddress = Factory.instance().createAddress(identity);
        // If the identity string cannot be parsed into an address, the config is still added, but
        // without an identity.
        if (identityAddress != null) {
            identityAddress.setDisplayName(displayName);
            proxyConfig.setIdentityAddress(identityAddress);
        }
        // For example, domain d with TLS on 5061 gives "<sip:d:5061;transport=tls>", with the
        // transport name lowercased from the enum.
        String proxyValue = "<sip:" + domainName + ":" + transportPort + ";transport=" + transportType.name().toLowerCase() + ">";

        Log.e("proxy---",""+proxyValue);
        Log.e("transportPort---",""+transportPort);
        proxyConfig.setServerAddr(proxyValue);

        proxyConfig.setDialPrefix(prefix);
        // Adding the config and making it the default must both happen before configureProxy,
        // which edits the last config in the core's list.
        mCore.addProxyConfig(proxyConfig);
        mCore.setDefaultProxyConfig(proxyConfig);

        //Configure codecs, proxy and media encryption
        configureProxy(mediaEncryption, isProxyEnabled, proxy, proxyExpires);


        //Exit Login View
        openMainAndExit();


    }

    /**
     * Marks the account as configured, opens LinphoneActivity with isNewProxyConfig set, and
     * records the login. finishAffinity then closes this screen and the activities below it in the
     * task, so back does not return to login.
     */
    private void openMainAndExit() {

        settings.onAccountConfigured();
        //Go to dialer screen
        startActivity(new Intent().setClass(LoginActivity.this, LinphoneActivity.class).putExtra("isNewProxyConfig", true));
        accountSettings.setLoggedIn(true);
        finishAffinity();
        finish();
    }

    /**
     * Enables the G729, OPUS, PCMU and PCMA audio codecs and leaves every other codec as it was.
     * When isProxyEnabled is set, it also applies the outbound proxy and registration expiry, and
     * then it sets the media encryption.
     */
    private void configureProxy(int mediaEncryption, boolean isProxyEnabled, String proxy, int proxyExpires) throws NullPointerException {
        SettingsManager manager = SettingsManager.getInstance();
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
        if (isProxyEnabled) {
            ProxyConfig proxyConfig = null;
            Core core = CoreManager.getCore();
            if (core != null) {
                ProxyConfig[] proxyConfigList = core.getProxyConfigList();
                Log.e("proxyConfigs", "length" + proxyConfigList.length);

                // The outbound proxy is applied to the account just added, the last of the list.
                // With no config it logs and skips.
                if (proxyConfigList.length > 0)
                    proxyConfig = proxyConfigList[proxyConfigList.length - 1];
                else {
                    org.linphone.core.tools.Log.e("[Account Settings] Proxy config not found !");
                }
            }
            if (proxyConfig != null) {
                proxyConfig.edit();

                // An unparsable proxy string leaves the server address from registerAccount in
                // place. A parsable one becomes both the server address and the route.
                Address addr = Factory.instance().createAddress(proxy);
                if (addr != null) {
                    proxyConfig.setServerAddr(addr.asString());
                    if (isProxyEnabled) proxyConfig.setRoute(addr.asString());
                }

                proxyConfig.done();
            } else {
                org.linphone.core.tools.Log.e("[Account Settings] No proxy config !");
            }
            // A second edit and done pair applies the registration expiry to the same config.
            if (proxyConfig != null) {
                proxyConfig.edit();

                try {
                    proxyConfig.setExpires(proxyExpires);
                } catch (NumberFormatException nfe) {
                    org.linphone.core.tools.Log.e(nfe);
                }

                proxyConfig.done();
            } else {
                org.linphone.core.tools.Log.e("[Account Settings] No proxy config !");
            }
        }


        // The stored index maps to an encryption mode: 0 gives None, 1 gives SRTP, 2 gives ZRTP, 3
        // gives DTLS, and any other value gives None. It is set through SettingsManager, not on
        // the proxy config.
        switch (mediaEncryption) {
            case 0:
                manager.setMediaEncryption(MediaEncryption.None);
                break;
            case 1:
                // SRTP
                manager.setMediaEncryption(MediaEncryption.SRTP);
                break;
            case 2:
                // ZRTP
                manager.setMediaEncryption(MediaEncryption.ZRTP);
                break;
            case 3:
                // DTLS
                manager.setMediaEncryption(MediaEncryption.DTLS);
                break;
            default:
                manager.setMediaEncryption(MediaEncryption.None);
                break;
        }
    }
}
