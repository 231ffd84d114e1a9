/*
 * Shows the caller's balance and looks up the call rate for a chosen country dial code and phone
 * number. The screen starts on +237 with the "cm" flag, and the country picker can replace that
 * through onCountryPicked. Pressing submit runs a RateLookupTask, which makes a blocking gRPC
 * lookupRate call on a worker thread with the stored access token as a header. It then shows
 * either the rate or a toast. Picking a country or editing the number hides any rate already on
 * screen, so a rate is only visible for the inputs it was fetched for.
 */
package com.dalsano.mobile.dialer.activities.checkrate;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import api.OrganizationServiceGrpc;
import api.RateRequest;
import api.RateResponse;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.login.CountryPickListener;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.utils.CountryFlags;
import com.dalsano.mobile.dialer.utils.CountryPicker;
import com.dalsano.mobile.dialer.utils.CountryPickerDialog;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class CheckRates extends Activity implements CountryPickListener {


    LinearLayout backLayout,countryLayout;
    ImageView flagImage;
    TextView countryText,ratesValue;
    EditText phoneNumberInput;
    Button submitButton;
    /**
     * Dial code digits without the plus sign, for example "237". Each lookup sends it as the first
     * task parameter.
     */
    String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_rate);

        Window window = getWindow();
        // ADJUST_RESIZE shrinks the layout when the keyboard opens. STATE_ALWAYS_HIDDEN keeps the
        // keyboard closed when the screen first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        // bindViews must run before initCountryDefaults and before the listeners are attached,
        // because both use the view fields it fills.
        bindViews();
        initCountryDefaults();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on every click because an AsyncTask can execute only once.
                // The number is trimmed and sent as is, even when empty, along with the country
                // code current at click time.
                new RateLookupTask().execute(countryCode,phoneNumberInput.getText().toString().trim());
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPicker.show(new CountryPickerDialog(CheckRates.this), CheckRates.this);
            }
        });

        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the number hides the previous result, so a rate never sits beside a
                // number it was not fetched for.
                ratesValue.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }


    private void bindViews(){
        backLayout = findViewById(R.id.linear_back);
        flagImage = findViewById(R.id.image_flag);
        countryText = findViewById(R.id.txt_country);
        phoneNumberInput = findViewById(R.id.edt_phonenumber);
        ratesValue = findViewById(R.id.txt_rates_value);
        countryLayout = findViewById(R.id.linear_country);
        submitButton = findViewById(R.id.btn_ok);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is read again on every resume, so it reflects whatever is stored in
        // preferences at that moment.
        TextView tvBalance = findViewById(R.id.text_balance);
        AppPreferences mPrefs = new AppPreferences(this);

        try {
            // A missing or unparsable balance throws, the exception is swallowed, and the text
            // keeps its previous content. With "#.##", 7.129 shows as "7.13" and 3.0 as "3".
            double value= Double.parseDouble(mPrefs.getBalance());
            DecimalFormat formatter =  new DecimalFormat("#.##");
            tvBalance.setText(""+formatter.format(value));
        } catch (Exception e){}

    }


    private void initCountryDefaults(){
        // These three defaults must agree: the "+237 -" label, the code "237" that is sent, and
        // the "cm" flag.
        countryText.setText("+237"+" -");
        countryCode = "237";
        flagImage.setImageResource(CountryFlags.getFlagResource("cm"));
        ratesValue.setVisibility(View.GONE);
    }

    @Override
    public void onCountryPicked(String name, String dialCode, String code) {

        // Each part changes only when the picker supplies a non-empty value, so a result without a
        // dial code changes the flag but keeps the old label and code.
        if(code!=null && !code.isEmpty()){
            flagImage.setImageResource(CountryFlags.getFlagResource(code));
        }
        if(dialCode!=null && !dialCode.isEmpty()){
            countryText.setText("+"+dialCode+" -");
            countryCode = dialCode;
        }
        ratesValue.setVisibility(View.GONE);
    }


    /**
     * One lookup per instance. onPreExecute shows the loader on the main thread, doInBackground
     * makes the blocking call off it, and onPostExecute closes the channel and shows the outcome
     * back on the main thread.
     */
    private class RateLookupTask extends AsyncTask<String, Void, RateResponse> {
        LoadingDialog loadingIndicator;
        private ManagedChannel apiClient;
        /**
         * countryCode here shadows the activity's field. fetchRate fills this copy from the task
         * parameters.
         */
        String mobileNumber, countryCode;

        public RateLookupTask() {
            loadingIndicator = new LoadingDialog(CheckRates.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingIndicator.show();
        }

        @Override
        protected RateResponse doInBackground(String... strings) {
            return fetchRate(strings);
        }

        @Override
        protected void onPostExecute(RateResponse lookupRateResponse) {
            showRate(lookupRateResponse);
        }

        protected RateResponse fetchRate(String... strings) {

            countryCode = strings[0];
            mobileNumber = strings[1];

            // Port stays 0 when AppConfig.serverPort is empty; otherwise the string is parsed, so
            // "443" becomes 443. This parsing happens before the try block.
            int port = 0;
            if (!TextUtils.isEmpty(AppConfig.serverPort)) {
                port = Integer.valueOf(AppConfig.serverPort);
            }

            try {
                // A new TLS channel is built for each lookup and kept in apiClient so showRate can
                // shut it down.
                apiClient = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port).useTransportSecurity().build();
                AppPreferences mPrefs = new AppPreferences(CheckRates.this);

                Metadata accessTokenHeader = new Metadata();
                // The stored access token goes out as an ASCII "access_token" metadata header on
                // every call made through this stub.
                accessTokenHeader.put(Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER), mPrefs.getAccessToken());
                OrganizationServiceGrpc.OrganizationServiceBlockingStub organizationStub =
                        MetadataUtils.attachHeaders(OrganizationServiceGrpc.newBlockingStub(apiClient),
                                accessTokenHeader);

                Log.e("countryCode--", countryCode + "");
                Log.e("mobileNumber--", mobileNumber + "");

                return organizationStub.lookupRate(RateRequest.newBuilder().setCountryCode(countryCode).setMobileNumber(mobileNumber).build());
            } catch (StatusRuntimeException ex) {
                Log.e("Exception--", ex.getMessage() + "");
                io.grpc.Status status = ex.getStatus();
                if (status.getCode() == io.grpc.Status.Code.PERMISSION_DENIED) {
                } else if (status.getCode() != io.grpc.Status.Code.UNAUTHENTICATED) {
                }
            } catch (Exception e) {
                Log.e("Exception--", e.getMessage() + "");
            }
            return null;
        }

        protected void showRate(RateResponse lookupRateResponse) {
            try {
                // Blocks the main thread for up to one second while the channel closes, before the
                // UI is updated.
                apiClient.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if(lookupRateResponse!=null){
                // When the server reports failure, a toast appears only if it sent a non-empty
                // message, and the rate stays hidden.
                if(!lookupRateResponse.getStatus().getSuccess()){

                    if(lookupRateResponse.getStatus().getMessage() !=null && !lookupRateResponse.getStatus().getMessage().isEmpty()){
                        Toast.makeText(CheckRates.this,""+lookupRateResponse.getStatus().getMessage(),Toast.LENGTH_SHORT).show();
                    }



                }else{
                    ratesValue.setText(""+lookupRateResponse.getRate());
                    ratesValue.setVisibility(View.VISIBLE);

                }
            }else{
                Toast.makeText(CheckRates.this,"An Internal error occurred",Toast.LENGTH_SHORT).show();
            }
            // The loader is dismissed on every path, success or failure.
            loadingIndicator.dismiss();
        }


    }
}
