/*
 * A voucher recharge screen. Confirm checks the input and the stored DID number, then runs
 * VoucherRechargeTask. The task opens a TLS gRPC channel to the configured host and port, sends
 * the access token as call metadata, and makes a blocking rechargeVoucher call on a worker thread.
 * Back on the UI thread it shuts the channel down. On success it stores the new balance, shows a
 * success dialog, updates the label and clears the input; on failure it shows a toast. Both the
 * back row and the system back key return to PaymentMethodActivity and finish this screen.
 */
package com.dalsano.mobile.dialer.activities.recharge;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import proto.RechargeRequest;
import proto.RechargeResponse;
import proto.RechargeServiceGrpc;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.stripe.PaymentMethodActivity;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class Recharge extends Activity {

	private Button confirmButton;
	private EditText voucherInput;
	private LinearLayout backLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			// ADJUST_RESIZE shrinks the layout so the voucher field stays above the keyboard, and
			// the keyboard starts hidden.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
		}
		initViews();
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Recharge.this, PaymentMethodActivity.class);
				startActivity(intent);
				finish();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check trims but the sent code does not: "   " is rejected, while " AB12 " is
				// sent with its spaces.
				final String voucherCode = voucherInput.getText().toString();
				if (voucherInput.getText() == null || voucherInput.getText().toString().trim().isEmpty()) {
					voucherInput.setError("Please Enter Valid Voucher");
				} else {
					AppPreferences appPreferences = new AppPreferences(Recharge.this);
					// With no stored DID number the tap does nothing and gives no message.
					if (appPreferences.getDidNumberContact() != null && !appPreferences.getDidNumberContact().isEmpty()) {
						VoucherRechargeTask task = new VoucherRechargeTask(appPreferences.getDidNumberContact(), voucherCode);
						task.execute();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPreferences appPreferences = new AppPreferences(this);
		try {
			double balance = Double.parseDouble(appPreferences.getBalance());
			DecimalFormat df = new DecimalFormat("#.##");
			// The value goes through showBalance, which parses and formats it a second time;
			// "12.3456" becomes "12.35" here and stays "12.35" there.
			showBalance(df.format(balance));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also called with the raw server balance after a recharge, where the formatting is applied
	 * only once: "7.5" shows as "7.5". A parse failure is logged and the label is left unchanged.
	 */
	private void showBalance(String balance) {
		TextView balanceText = (TextView) findViewById(R.id.text_balance);
		try {
			double balanceAmount = Double.parseDouble(balance);
			DecimalFormat df = new DecimalFormat("#.##");
			balanceText.setText(df.format(balanceAmount));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes this activity; the payment-method screen is then
		// started so that back leads to the same place as the back row.
		super.onBackPressed();
		Intent backIntent = new Intent(Recharge.this, PaymentMethodActivity.class);
		startActivity(backIntent);
		finish();
	}

	private void initViews() {
		confirmButton = (Button) findViewById(R.id.btn_ok);
		voucherInput = (EditText) findViewById(R.id.edt_voucher);
		backLayout = (LinearLayout) findViewById(R.id.linear_back);
	}

	/**
	 * A raw AsyncTask: doInBackground returns Object, and onPostExecute casts it back to
	 * RechargeResponse, which is null on any failure.
	 */
	public class VoucherRechargeTask extends AsyncTask {

		private String didNumber;
		private String voucherCode;
		private ManagedChannel channel;
		private AppPreferences userSession;
		/**
		 * Built with each task, so every confirm tap creates its own loading dialog.
		 */
		private LoadingDialog loader = new LoadingDialog(Recharge.this);

		private VoucherRechargeTask(String didNumber, String voucherCode) {
			this.voucherCode = voucherCode;
			this.didNumber = didNumber;
		}

		protected RechargeResponse doRecharge(String... params) {
			// An empty serverPort gives port 0. A non-numeric one throws NumberFormatException
			// here, before the try, so it escapes doInBackground.
			int port = TextUtils.isEmpty(AppConfig.serverPort) ? 0 : Integer.valueOf(AppConfig.serverPort);
			try {
				// Kept in a field so handleResult can shut it down after the call;
				// useTransportSecurity makes the channel use TLS.
				channel = ManagedChannelBuilder.forAddress(AppConfig.serverHost, port).useTransportSecurity().build();
				userSession = new AppPreferences(Recharge.this);
				// the access token travels as call metadata
				Metadata metadata = new Metadata();
				metadata.put(Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER), userSession.getAccessToken());
				// The blocking stub waits for the server reply, which is why this runs on the
				// worker thread.
				return (MetadataUtils.attachHeaders(RechargeServiceGrpc.newBlockingStub(channel), metadata)).rechargeVoucher(RechargeRequest.newBuilder().setDidNumber(this.didNumber).setVoucherCode(this.voucherCode).build());
			} catch (StatusRuntimeException e) {
				Log.e("StatusRuntimeException", "" + e.getMessage());
				if (e.getStatus().getCode() == io.grpc.Status.Code.PERMISSION_DENIED || e.getStatus().getCode() == io.grpc.Status.Code.UNAUTHENTICATED) {
				}
				// Every gRPC status error ends here as null, which handleResult reports as "An
				// Internal error occurred".
				return null;
			} catch (Exception e) {
				Log.e("BalanceEx", "" + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.loader.show();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return this.doRecharge();
		}

		protected void handleResult(RechargeResponse response) {
			try {
				// Waits at most one second for the channel to terminate before the result is
				// handled.
				channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so code later on this thread can still see it.
				Thread.currentThread().interrupt();
			}
			Log.e("result---", "" + response);
			if (response != null) {
				Log.e("result---", "" + response.getStatus().getSuccess());
				if (response.getStatus().getSuccess()) {
					// Stored before display, so the next onResume on any balance screen reads this
					// value; the dialog shows the raw number and the label shows it through
					// showBalance.
					userSession.setBalance("" + response.getBalance());
					showSuccessDialog("" + response.getBalance());
					showBalance("" + response.getBalance());
					voucherInput.setText(null);
				} else {
					Toast.makeText(getApplicationContext(), response.getStatus().getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "An Internal error occurred", Toast.LENGTH_SHORT).show();
			}
			// Reached on the success, failure and null paths alike, so the loader is hidden after
			// every result.
			loader.hide();
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResult((RechargeResponse) o);
		}
	}

	/**
	 * A full-screen dialog that closes on an outside tap or on its OK button. Its views exist once
	 * setContentView has run, so they can be found after show().
	 */
	private void showSuccessDialog(String balance) {
		final Dialog successDialog = new Dialog(this);
		successDialog.setContentView(R.layout.dialog_voucher_success);
		successDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_bg));
		successDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		successDialog.setCanceledOnTouchOutside(true);
		successDialog.show();
		Button okButton = (Button) successDialog.findViewById(R.id.dialog_recharge_ok);
		TextView balanceText = (TextView) successDialog.findViewById(R.id.txtBalanceValue);
		balanceText.setText(balance);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				successDialog.dismiss();
			}
		});
	}
}
