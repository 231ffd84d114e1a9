/*
 * Hosts a credits fragment for topping up by card, under a header that shows the stored balance.
 * Every way out of the screen leads back to the payment method screen. onCreate colours the status
 * bar, wires the back arrow and adds the fragment only on a fresh start. onResume reads the
 * balance again each time the screen comes to the front, so a balance saved while the screen was
 * away shows on return.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.fragments.CreditsFragment;

import java.text.DecimalFormat;

public class CardRechargeActivity extends Activity {

    private ImageView backButton;
    private FrameLayout fragmentHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_recharge);

        // The status bar colour call exists only from Lollipop on, so older devices keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(CardRechargeActivity.this, R.color.colorStatus));
        }

        backButton = findViewById(R.id.img_back);
        fragmentHolder = findViewById(R.id.fragment_holder);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The back arrow follows the same route as the system back key: it reopens the
                // payment method screen and closes this one.
                Intent intent = new Intent(CardRechargeActivity.this, PaymentMethodActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            addFragment();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        final TextView txt_balance = (TextView) findViewById(R.id.text_balance);
        AppPreferences session = new AppPreferences(this);
        try {
            double value = Double.parseDouble(session.getBalance());
            // "#.##" keeps at most two decimals and drops trailing zeros, so a stored "25.50"
            // shows as "25.5" and "0.5" shows as ".5". A missing or non-numeric balance throws
            // inside the try, and the text is left as it was.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            String balance = decimalFormat.format(value);
            txt_balance.setText("" + balance);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the platform fragment manager to match this Activity base class. commit only schedules
     * the transaction, so the fragment attaches after onCreate returns.
     */
    private void addFragment() {
        CreditsFragment creditsFragment = new CreditsFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_holder, creditsFragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes this activity. The payment method screen is then
        // started, so back lands there instead of on whatever lay below.
        super.onBackPressed();

        startActivity(new Intent(CardRechargeActivity.this, PaymentMethodActivity.class));
        finish();
    }

}
