/*
 * Fetches the recharge history once, in onCreate, and refreshes the balance text from
 * AppPreferences on every onResume. The request goes through BillingServiceFactory with the stored
 * token and user id; a loading dialog covers it and is dismissed in both callbacks. Every outcome
 * ends in showHistory or showEmpty, each of which makes one of the list and the empty text visible
 * and hides the other.
 */
package com.dalsano.mobile.dialer.activities.rechargeHistory;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.adapters.RechargeHistoryAdapter;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.NetworkChecker;
import com.dalsano.mobile.dialer.models.recharge.RechargeHistoryItem;
import com.dalsano.mobile.dialer.models.recharge.RechargeHistoryResponse;
import com.dalsano.mobile.dialer.utils.LoadingDialog;

import java.text.DecimalFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the recharges of this account from the billing API, under the stored balance.
 */
public class RechargeHistoryActivity extends Activity {

    private RecyclerView recyclerView;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);
        // The status bar color call exists only from API 21, and the window must draw system bar
        // backgrounds for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        recyclerView = findViewById(R.id.recycler_recharge_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyText = findViewById(R.id.txt_history_empty);
        LinearLayout backLayout = findViewById(R.id.linear_back);
        backLayout.setOnClickListener(v -> finish());

        // Runs only when the activity is created, so coming back to it does not reload the list.
        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView balanceView = findViewById(R.id.text_balance);
        try {
            // The balance is stored as text; "12.5" shows as 12.5 and "7.0" as 7, since the
            // pattern drops trailing zeros. A missing or non-numeric value leaves the field empty.
            double value = Double.parseDouble(new AppPreferences(this).getBalance());
            balanceView.setText(new DecimalFormat("#.##").format(value));
        } catch (Exception e) {
            balanceView.setText("");
        }
    }

    private void loadHistory() {
        // Offline, no request is made and the empty text is shown at once.
        if (!new NetworkChecker(this).isConnected()) {
            Toast.makeText(this, "Please connect internet", Toast.LENGTH_SHORT).show();
            showEmpty(null);
            return;
        }
        AppPreferences appPreferences = new AppPreferences(this);
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        BillingServiceFactory.createService(this)
                .getRechargeHistory(appPreferences.getAccessToken(), appPreferences.getUserId())
                .enqueue(new Callback<RechargeHistoryResponse>() {
                    @Override
                    public void onResponse(Call<RechargeHistoryResponse> call, Response<RechargeHistoryResponse> response) {
                        // Dismissed first in both callbacks, so the dialog goes away whatever the
                        // outcome.
                        loadingDialog.dismiss();
                        RechargeHistoryResponse body = response.body();
                        // An HTTP error or an empty body shows the default empty text; a body
                        // reporting failure shows the server's message instead.
                        if (!response.isSuccessful() || body == null) {
                            showEmpty(null);
                        } else if (!body.isSuccess()) {
                            showEmpty(body.getMessage());
                        } else {
                            showHistory(body.getHistory());
                        }
                    }

                    @Override
                    public void onFailure(Call<RechargeHistoryResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        showEmpty(null);
                    }
                });
    }

    private void showHistory(List<RechargeHistoryItem> items) {
        // A null or empty list is shown like a failure, with the default empty text.
        if (items == null || items.isEmpty()) {
            showEmpty(null);
            return;
        }
        recyclerView.setAdapter(new RechargeHistoryAdapter(this, items));
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    /** Shows the server's message, or the "no recharges" text when there is none. */
    private void showEmpty(String message) {
        if (message != null && !message.isEmpty()) {
            emptyText.setText(message);
        } else {
            emptyText.setText(R.string.pay_history_empty);
        }
        emptyText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
}
