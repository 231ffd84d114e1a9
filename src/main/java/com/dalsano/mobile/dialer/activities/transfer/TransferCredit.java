package com.dalsano.mobile.dialer.activities.transfer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;

public class TransferCredit extends Activity {
    EditText voucherInput;
    Button confirmButton;
    LinearLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_credit);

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
        TextView txtBalance = findViewById(R.id.text_balance);
        AppPreferences preferences = new AppPreferences(this);
        String mBalance = preferences.getBalance();
        txtBalance.setText(mBalance);
    }

    private void applyVoucher() {
    }


}
