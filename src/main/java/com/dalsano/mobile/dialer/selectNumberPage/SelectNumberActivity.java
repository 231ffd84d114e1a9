/*
 * Lets a signed-in user pick one number offered by a gRPC number service, then sets up a SIP
 * account for it in the shared linphone Core. onCreate reads the mobile and password extras and
 * starts FetchNumbersTask, whose result fills a PhoneNumberAdapter; the refresh link requests the
 * page held in nextPage. The Next button passes the adapter's pick to RegisterNumberTask, which
 * asks the server to assign it and, on success, posts registerAccount to the main thread. That
 * adds auth info and a default proxy config, applyProxySettings sets codecs, route, expiry and
 * encryption, and navigateToMain opens LinphoneActivity.
 */
package com.dalsano.mobile.dialer.selectNumberPage;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import proto.NumberListReply;
import proto.NumberListRequest;
import proto.NumberServiceGrpc;
import proto.SelectNumberReply;
import proto.SelectNumberRequest;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.settings.SettingsManager;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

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

public class SelectNumberActivity extends AppCompatActivity {
    private List<String> numbers = new ArrayList<>();
    private RecyclerView numberList;
    private LinearLayout backLayout;
    private Button nextButton;
    private ProgressBar progressBar;
    private TextView mobileNumberView, refreshButton;
    private PhoneNumberAdapter numberAdapter;
    private String selectedNumber;
    private SettingsManager settings;
    AppPreferences accountPrefs;
    String mobile, password;
    /**
     * Page number sent on the next fetch: it starts at 1, goes up by one after each successful
     * fetch and goes back to 1 when the server refuses a page.
     */
    int nextPage = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_number);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        numberList = findViewById(R.id.recyclr_number);
        refreshButton = findViewById(R.id.btn_refrsh);
        refreshButton.setPaintFlags(refreshButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        nextButton = findViewById(R.id.btn_next);
        backLayout = findViewById(R.id.linear_back);
        progressBar = findViewById(R.id.progress_login);
        accountPrefs = new AppPreferences(SelectNumberActivity.this);
        // mobile is sent as a request header on both calls and shown on screen; password becomes
        // the SIP account password in registerAccount.
        mobile = getIntent().getStringExtra("mobile");
        password = getIntent().getStringExtra("password");

        settings = SettingsManager.getInstance();

        // The first fetch runs as soon as the screen is created, before any connectivity check.
        new FetchNumbersTask(nextPage).execute();
        mobileNumberView = findViewById(R.id.tv_mobile_no);
        mobileNumberView.setText(mobile);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkChecker mCon = new NetworkChecker(SelectNumberActivity.this);
                if (mCon.isConnected()) {
                    Log.e("intCount", "intCount---" + nextPage);
                    // Refresh asks for nextPage; after a first successful fetch of page 1 this is
                    // page 2. The string arguments reach fetchNumbers, which does not read them.
                    new FetchNumbersTask(nextPage).execute("", "", "");
                } else {
                    Toast.makeText(SelectNumberActivity.this, "Please connect internet", Toast.LENGTH_SHORT).show();
                }
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until a fetch has succeeded with a non-empty list there is no adapter, so the
                // button does nothing.
                if (numberAdapter != null) {
                    selectedNumber = numberAdapter.getSelectedNumber();
                    // A missing or blank pick is rejected with a toast before any network check.
                    if (selectedNumber != null && !selectedNumber.trim().isEmpty() && selectedNumber.trim().length() > 0) {
                        NetworkChecker mCon = new NetworkChecker(SelectNumberActivity.this);
                        if (mCon.isConnected()) {
                            new RegisterNumberTask(selectedNumber).execute();
                        } else {
                            Toast.makeText(SelectNumberActivity.this, "Please connect internet", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SelectNumberActivity.this, "please select number", Toast.LENGTH_SHORT).show();
                    }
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

    /**
     * Runs one number-list call off the main thread and applies its result on the main thread;
     * each instance fetches one page and holds its own channel.
     */
    private class FetchNumbersTask extends AsyncTask<String, Void, String> {
        private ManagedChannel channel;
        List<String> fetchedNumbers = new ArrayList<>();
        String errorMessage;
        int page = 0;


        private FetchNumbersTask(int page) {
            this.page = page;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchNumbers(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showFetchResult(result);
        }

        // Returns "true" when numbers were received, "false" when the server refused, null on error.
        protected String fetchNumbers(String... arg0) {
            // Both calls carry the same two headers: the user's mobile number and the stored
            // access token.
            AppPreferences accountPrefs = new AppPreferences(SelectNumberActivity.this);
            Metadata data = new Metadata();
            Metadata.Key<String> mobileKey = Metadata.Key.of("mobile", Metadata.ASCII_STRING_MARSHALLER);
            Metadata.Key<String> tokenKey = Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER);
            data.put(mobileKey, mobile);
            data.put(tokenKey, accountPrefs.getAccessToken());

            String res_text = "";
            int portno = 0;
            // An empty serverPort leaves the port at 0.
            if (!TextUtils.isEmpty(AppConfig.serverPort)) {
                portno = Integer.valueOf(AppConfig.serverPort);
            }

            try {
                channel = ManagedChannelBuilder.forAddress(AppConfig.serverHost, portno)
                        .useTransportSecurity().build();
                NumberListReply reply = MetadataUtils.attachHeaders(NumberServiceGrpc.newBlockingStub(channel), data)
                        .getNumbers(NumberListRequest.newBuilder().setPage(page).build());
                // The server's message is kept for both outcomes, since showFetchResult shows it
                // when the page is refused.
                errorMessage = reply.getResult().getMessage();
                if (reply.getResult().getSuccess()) {
                    // nextPage is changed here on the background thread, so a refresh started
                    // after this call has finished asks for the following page.
                    nextPage = nextPage + 1;
                    fetchedNumbers = reply.getNumbersList();
                    res_text = "true";
                } else {
                    res_text = "false";
                }
            } catch (StatusRuntimeException e) {
                // Permission and authentication failures end the same way as any other failure,
                // with null.
                if (e.getStatus().getCode() == io.grpc.Status.Code.PERMISSION_DENIED) {
                } else if (e.getStatus().getCode() == io.grpc.Status.Code.UNAUTHENTICATED) {
                }
                res_text = null;
            } catch (Exception e) {
                res_text = null;
            }
            return res_text;
        }

        protected void showFetchResult(String result) {
            try {
                // Waits at most one second for the channel to close; an interrupt is passed on by
                // restoring the thread's interrupted flag.
                channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            if (result == null || result.isEmpty()) {
                Toast.makeText(SelectNumberActivity.this, "An internal error Occurred", Toast.LENGTH_SHORT).show();
            } else if (result.equals("true")) {
                // An empty list leaves the current adapter and its selection in place rather than
                // clearing the screen.
                if (fetchedNumbers != null && !fetchedNumbers.isEmpty()) {
                    showNumbers(fetchedNumbers);
                }
            } else {
                // A refused page resets paging, so the next refresh starts again from page 1.
                nextPage = 1;
                Toast.makeText(SelectNumberActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server to assign the chosen number and, when it agrees, registers a SIP account for
     * it. The constructor runs on the main thread and disables Next at once, so a second tap
     * cannot start a second request before this one ends.
     */
    private class RegisterNumberTask extends AsyncTask<String, Void, String> {
        private ManagedChannel channel;
        String responseMessage;
        String number;
        private LoadingDialog loader = new LoadingDialog(SelectNumberActivity.this);

        private RegisterNumberTask(String number) {
            this.number = number;
            nextButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            return registerNumber(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.show();
        }

        @Override
        protected void onPostExecute(String result) {
            showRegisterResult(result);
        }

        // Returns "true" when the number was registered, "false" when the server refused, null on error.
        protected String registerNumber(String... arg0) {
            AppPreferences accountPrefs = new AppPreferences(SelectNumberActivity.this);
            Metadata data = new Metadata();
            Metadata.Key<String> mobileKey = Metadata.Key.of("mobile", Metadata.ASCII_STRING_MARSHALLER);
            Metadata.Key<String> tokenKey = Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER);
            data.put(mobileKey, mobile);
            data.put(tokenKey, accountPrefs.getAccessToken());
            String res_text = "";
            int portno = 0;
            if (!TextUtils.isEmpty(AppConfig.serverPort)) {
                portno = Integer.valueOf(AppConfig.serverPort);
            }
            try {
                channel = ManagedChannelBuilder.forAddress(AppConfig.serverHost, portno)
                        .useTransportSecurity().build();
                SelectNumberReply reply = MetadataUtils.attachHeaders(NumberServiceGrpc.newBlockingStub(channel), data)
                        .selectNumber(SelectNumberRequest.newBuilder().setNumber(number).build());
                responseMessage = reply.getMessage();
                Log.e("reply", "" + reply.getSuccess());
                if (reply.getSuccess()) {

                    Log.e("getTranport---", "" + accountPrefs.getTransport());
                    int transportPort;
                    TransportType transportType;
                    // Maps the stored transport setting to a SIP transport and its port: 0 gives
                    // UDP on 5060, 1 gives TCP on 5060, 2 gives TLS on 5061, and any other value
                    // falls back to UDP on 5060.
                    switch (accountPrefs.getTransport()) {
                        case 0:
                            transportType = TransportType.Udp;
                            transportPort = 5060;
                            break;
                        case 1:
                            transportType = TransportType.Tcp;
                            transportPort = 5060;
                            break;
                        case 2:
                            transportType = TransportType.Tls;
                            transportPort = 5061;
                            break;
                        default:
                            transportType = TransportType.Udp;
                            transportPort = 5060;
                            break;
                    }

                    // The SIP core and the screens are used on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The chosen number is both the SIP username and the display name;
                            // user id and dial prefix are empty, and the password comes from the
                            // intent.
                            registerAccount(number.trim(), "", password.trim(), number.trim(), "",
                                    accountPrefs.getDomain(), transportType, transportPort, accountPrefs.getMediaEncryption(),
                                    accountPrefs.isProxyEnabled(), accountPrefs.getProxy(),
                                    accountPrefs.getProxyExpire());
                        }
                    });
                    // Runs on the background thread right after the account setup is posted, not
                    // after it has finished.
                    accountPrefs.setDidNumberContact(number);
                    res_text = "true";
                } else {
                    res_text = "false";
                }
            } catch (StatusRuntimeException e) {
                Log.e("StatusRuntimeException-", "" + e.getMessage());
                if (e.getStatus().getCode() == io.grpc.Status.Code.PERMISSION_DENIED) {
                } else if (e.getStatus().getCode() == io.grpc.Status.Code.UNAUTHENTICATED) {
                }
                res_text = null;
            } catch (Exception e) {
                Log.e("Exception-", "" + e.getMessage());
                res_text = null;
            }
            return res_text;
        }

        /**
         * Next is enabled again for every outcome. A null result or a refusal gives a toast;
         * success gives none, because leaving the screen happens in registerAccount.
         */
        protected void showRegisterResult(String result) {
            nextButton.setEnabled(true);
            try {
                channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            if (result == null || result.isEmpty()) {
                Toast.makeText(SelectNumberActivity.this, "An internal error Occurred ", Toast.LENGTH_SHORT).show();
            } else if (result.equals("false")) {
                Toast.makeText(SelectNumberActivity.this, "" + responseMessage, Toast.LENGTH_SHORT).show();
            }
            loader.dismiss();
        }
    }

    private void showNumbers(List<String> numbers) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        numberList.setLayoutManager(layoutManager);
        numberAdapter = new PhoneNumberAdapter(this, numbers);
        numberList.setAdapter(numberAdapter);
    }

    /**
     * Returns without doing anything when no Core exists, so the user stays on this screen.
     * Otherwise it adds auth info, then builds one proxy config with identity sip:username@domain
     * and makes it the default before applying the remaining settings and leaving the screen.
     */
    public void registerAccount(String username, String userid, String password, String displayName, String prefix, String domainName, TransportType transportType, int transportPort, int mediaEncryption,
                                boolean isProxyEnabled, String proxy, int proxyExpires) {

        Core core = CoreManager.getCore();
        if (core == null) {
            return;
        }
        core.addAuthInfo(Factory.instance().createAuthInfo(username, userid, password, null, null, domainName));
        ProxyConfig mProxyConfig = core.createProxyConfig();
        String identity = "sip:" + username + "@" + domainName;
        Address address = Factory.instance().createAddress(identity);
        if (address != null) {
            address.setDisplayName(displayName);
            mProxyConfig.setIdentityAddress(address);
        }

        // For TLS on port 5061 and domain d this yields <sip:d:5061;transport=tls>; the transport
        // part is the enum name in lower case.
        String serverAddr = "<sip:" + domainName + ":" + transportPort + ";transport=" + transportType.name().toLowerCase() + ">";
        Log.e("proxy---", "" + serverAddr);
        Log.e("transportPort---", "" + transportPort);
        mProxyConfig.setServerAddr(serverAddr);
        mProxyConfig.setDialPrefix(prefix);
        core.addProxyConfig(mProxyConfig);
        // The config must already be in the Core's list here, because applyProxySettings edits the
        // last entry of that list.
        core.setDefaultProxyConfig(mProxyConfig);

        applyProxySettings(mediaEncryption, isProxyEnabled, proxy, proxyExpires);
        navigateToMain();
    }

    /**
     * Saves the settings and starts LinphoneActivity with a flag that marks a new proxy config. It
     * then stores the logged-in state and closes this screen and the activities below it in its
     * task, so Back does not return here.
     */
    private void navigateToMain() {
        settings.save();
        startActivity(new Intent().setClass(SelectNumberActivity.this, LinphoneActivity.class).putExtra("isNewProxyConfig", true));

        accountPrefs.setLoggedIn(true);
        finishAffinity();
        finish();
    }

    /**
     * Reads the Core without a null check, so it needs a Core to exist, which registerAccount has
     * already checked.
     */
    private void applyProxySettings(int mediaEncryption, boolean isProxyEnabled, String proxy, int proxyExpires) throws NullPointerException {
        SettingsManager settings = SettingsManager.getInstance();
        Core core = CoreManager.getCore();
        // Turns on the G729, OPUS, PCMU and PCMA audio codecs when present; other codecs keep
        // their current state.
        for (PayloadType pt : core.getAudioPayloadTypes()) {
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
            ProxyConfig lpc = null;
            core = CoreManager.getCore();
            if (core != null) {
                ProxyConfig[] prxCfgs = core.getProxyConfigList();

                Log.e("proxyConfigs", "length" + prxCfgs.length);

                // The account just added is the last of the list.
                if (prxCfgs.length > 0) {
                    lpc = prxCfgs[prxCfgs.length - 1];
                } else {
                    org.linphone.core.tools.Log.e("[Account Settings] Proxy config not found !");
                }
            }
            // Both the server address and the route are set to the proxy address, but only when
            // that string parses as an address; otherwise the config keeps the server address set
            // in registerAccount.
            if (lpc != null) {
                lpc.edit();
                Address proxyAddr = Factory.instance().createAddress(proxy);
                if (proxyAddr != null) {
                    lpc.setServerAddr(proxyAddr.asString());
                    if (isProxyEnabled) {
                        lpc.setRoute(proxyAddr.asString());
                    }
                }
                lpc.done();
            } else {
                org.linphone.core.tools.Log.e("[Account Settings] No proxy config !");
            }
            // The expiry is written in its own edit and done pair, so it is applied even when the
            // proxy string did not parse.
            if (lpc != null) {
                lpc.edit();

                try {
                    lpc.setExpires(proxyExpires);
                } catch (NumberFormatException nfe) {
                    org.linphone.core.tools.Log.e(nfe);
                }
                lpc.done();
            } else {
                org.linphone.core.tools.Log.e("[Account Settings] No proxy config !");
            }
        }

        // Maps the stored encryption setting to a media encryption mode: 0 gives None, 1 gives
        // SRTP, 2 gives ZRTP, 3 gives DTLS, and any other value gives None.
        switch (mediaEncryption) {
            case 0:
                settings.setMediaEncryption(MediaEncryption.None);
                break;
            case 1:
                settings.setMediaEncryption(MediaEncryption.SRTP);
                break;
            case 2:
                settings.setMediaEncryption(MediaEncryption.ZRTP);
                break;
            case 3:
                settings.setMediaEncryption(MediaEncryption.DTLS);
                break;
            default:
                settings.setMediaEncryption(MediaEncryption.None);
                break;
        }


    }
}
