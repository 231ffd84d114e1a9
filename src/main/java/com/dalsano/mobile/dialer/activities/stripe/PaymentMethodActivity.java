/*
 * A menu screen that offers two ways to top up, card recharge or the Recharge screen, plus a back
 * row, with the stored balance in its header. Each route starts its own screen and finishes this
 * one, so this screen is not kept underneath. The card screen reopens it explicitly when the user
 * goes back. The balance is set raw in onCreate and then reformatted in onResume, which runs after
 * onCreate.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.recharge.Recharge;
import com.dalsano.mobile.dialer.data.AppPreferences;

import java.text.DecimalFormat;

public class PaymentMethodActivity extends Activity {
    LinearLayout rechargeLayout, debitLayout, backLayout;
    TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(PaymentMethodActivity.this, R.color.colorStatus));
        }

        rechargeLayout = findViewById(R.id.linear_recharge);
        debitLayout = findViewById(R.id.linearDebit);
        backLayout = findViewById(R.id.linear_back);
        balanceView = findViewById(R.id.text_balance);
        AppPreferences session = new AppPreferences(this);

        // Shows the raw stored string first. onResume replaces it with the formatted value when it
        // parses as a number.
        balanceView.setText(session.getBalance());
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        debitLayout.setClickable(true);
        debitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here keeps this screen off the back stack. CardRechargeActivity starts
                // a fresh copy when the user leaves it.
                Intent intent = new Intent(PaymentMethodActivity.this, CardRechargeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the card route: start the Recharge screen, then close this one.
                Intent intent = new Intent(PaymentMethodActivity.this, Recharge.class);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences session = new AppPreferences(this);
        try {
            double value = Double.parseDouble(session.getBalance());
            // Same two-decimal format as the card screen: 7.0 shows as "7" and 3.456 as "3.46". If
            // parsing fails, the raw text set in onCreate stays on screen.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String balance = decimalFormat.format(value);
            balanceView.setText("" + balance);
        } catch (Exception e) {

        }


    }
}
