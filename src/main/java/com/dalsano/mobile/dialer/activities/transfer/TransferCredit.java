/*
 * Lets the user redeem a voucher code against their stored DID number and shows the resulting
 * balance. onCreate builds the screen, fills the balance label from AppPreferences and wires two
 * listeners: back closes the activity, and confirm checks that the field is not blank and then
 * calls applyVoucher. applyVoucher hands the DID number and the trimmed code to ApplyVoucherTask.
 * That task makes one blocking gRPC rechargeVoucher call off the main thread, carrying the stored
 * access token as a header. Back on the main thread it closes the channel, re-enables the button
 * and reports the outcome.
 */
package com.dalsano.mobile.dialer.activities.transfer;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.util.concurrent.TimeUnit;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import proto.RechargeRequest;
import proto.RechargeResponse;
import proto.RechargeServiceGrpc;

public class TransferCredit extends Activity {
    EditText voucherInput;
    Button confirmButton;
    LinearLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_credit);

        // Coloured status bars need API 21; older devices keep the system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }


        initViews();

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A field holding only whitespace counts as empty, so "  " shows the field error
                // and sends no request.
                if (voucherInput.getText() != null && !(voucherInput.getText().toString().trim()).isEmpty()) {
                    applyVoucher();
                } else {
                    voucherInput.setError("Please Enter Valid OTP");
                }
            }
        });
    }


    private void initViews() {
        confirmButton = findViewById(R.id.btn_ok);
        voucherInput = findViewById(R.id.edt_voucher);
        backLayout = findViewById(R.id.linear_back);
        // The label shows the last balance saved in preferences, not a fresh server figure; a
        // successful redemption overwrites both.
        TextView txtBalance = findViewById(R.id.text_balance);
        AppPreferences preferences = new AppPreferences(this);
        String mBalance = preferences.getBalance();
        txtBalance.setText(mBalance);
    }

    /**
     * Redeems the code in the voucher field for the stored DID number, as Recharge does: the new
     * balance is stored and shown, a refusal shows the server's message.
     */
    private void applyVoucher() {
        AppPreferences preferences = new AppPreferences(this);
        String didNumber = preferences.getDidNumberContact();
        // A missing DID number is sent as an empty string so the proto builder gets a value.
        // params[0] is the DID number and params[1] the code, the order doInBackground reads them
        // in.
        new ApplyVoucherTask().execute(didNumber == null ? "" : didNumber, voucherInput.getText().toString().trim());
    }

    private class ApplyVoucherTask extends AsyncTask<String, Void, RechargeResponse> {
        private final LoadingDialog loader = new LoadingDialog(TransferCredit.this);
        /**
         * Set in doInBackground and closed in onPostExecute; it stays null if building fails,
         * which onPostExecute checks before shutting down.
         */
        private ManagedChannel channel;

        @Override
        protected void onPreExecute() {
            loader.show();
            // Disabling the button while the call runs keeps a second tap from starting a parallel
            // redemption; onPostExecute re-enables it on every outcome.
            confirmButton.setEnabled(false);
        }

        @Override
        protected RechargeResponse doInBackground(String... params) {
            // An empty configured port becomes 0; otherwise the configured text is parsed as the
            // number.
            int port = TextUtils.isEmpty(AppConfig.serverPort) ? 0 : Integer.valueOf(AppConfig.serverPort);
            try {
                channel = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port).useTransportSecurity().build();
                Metadata metadata = new Metadata();
                // The stored access token goes out as the access_token header on this one call
                // only.
                metadata.put(Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER),
                        "" + new AppPreferences(TransferCredit.this).getAccessToken());
                return MetadataUtils.attachHeaders(RechargeServiceGrpc.newBlockingStub(channel), metadata)
                        .rechargeVoucher(RechargeRequest.newBuilder().setDidNumber(params[0]).setVoucherCode(params[1]).build());
            } catch (Exception e) {
                // Any failure, from channel setup to a gRPC status error, is logged and turned
                // into a null response, which onPostExecute reports as an internal error.
                Log.e("TransferCredit", "" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(RechargeResponse response) {
            if (channel != null) {
                try {
                    // Waits at most one second for the channel to close; an interrupt is
                    // re-asserted on the thread instead of being lost.
                    channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            loader.dismiss();
            confirmButton.setEnabled(true);
            if (response == null) {
                Toast.makeText(TransferCredit.this, "An Internal error occurred", Toast.LENGTH_SHORT).show();
            } else if (response.getStatus().getSuccess()) {
                // The new balance is saved first, so this label and the one initViews fills next
                // time agree.
                new AppPreferences(TransferCredit.this).setBalance(response.getBalance());
                ((TextView) findViewById(R.id.text_balance)).setText(response.getBalance());
                // Clearing the field keeps the same code from being resubmitted by another tap.
                voucherInput.setText(null);
                Toast.makeText(TransferCredit.this, "New balance: " + response.getBalance(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TransferCredit.this, response.getStatus().getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
