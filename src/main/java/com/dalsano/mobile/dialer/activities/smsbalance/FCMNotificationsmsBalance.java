package com.dalsano.mobile.dialer.activities.smsbalance;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;

import java.text.DecimalFormat;

/**
 * Shows a pushed message and the new balance with an OK button that only closes this screen. It
 * reads the "message" and "balance" extras.
 */
public class FCMNotificationsmsBalance extends Activity {


    private TextView messageView, balanceView;
    private Button okButton;
    private String message;
    private String balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification_smsbalance);


        messageView = (TextView) findViewById(R.id.txtMessage);
        balanceView = (TextView) findViewById(R.id.txtBalance);
        okButton = (Button) findViewById(R.id.btnOK);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getString("message");
            balance = extras.getString("balance");
            messageView.setText(message);

            // A missing or non-numeric "balance" leaves the balance line empty.
            try {
                Double amount = Double.parseDouble(balance);
                // "#.00" always keeps two decimals and drops a zero integer part: 5 gives "5.00"
                // and 0.5 gives ".50".
                DecimalFormat form = new DecimalFormat("#.00");
                String formattedBalance = form.format(amount);
                balanceView.setText(getString(R.string.balance) + ": " + formattedBalance);
            } catch (NullPointerException | NumberFormatException e) {
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

}
