/*
 * A read-only account screen that fills name, email, phone and DID number from AppPreferences and
 * shows the stored balance. The profile fields are set once, when the views are created. The
 * balance is read again on every onResume. The back row simply finishes the activity.
 */
package com.dalsano.mobile.dialer.activities.myaccount;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;

import java.text.DecimalFormat;

public class MyAccount extends Activity {

	LinearLayout backLayout;
	TextView firstNameText, secondNameText, emailText, phoneNumberText, didPhoneNumberText,balanceText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_accout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
		}

		// Must run before the listener below is set, since backLayout is assigned inside it.
		initViews();

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	private void initViews() {
		backLayout = (LinearLayout) findViewById(R.id.linear_back);
		firstNameText = (TextView) findViewById(R.id.txt_first_name);
		secondNameText = (TextView) findViewById(R.id.txt_second_name);
		emailText = (TextView) findViewById(R.id.txt_email);
		phoneNumberText = (TextView) findViewById(R.id.txt_phonenumber);
		didPhoneNumberText = (TextView) findViewById(R.id.txt_didphonenumber);
		balanceText = (TextView)findViewById(R.id.text_balance);
		// Called only after every text view has been found. Profile text is set once per creation,
		// so stored changes made while this screen is open appear only when it is created again.
		fillAccountDetails();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPreferences appPreferences = new AppPreferences(this);
		try {
			// Same two-decimal formatting as the menu: "3.999" shows as "4". A parse failure is
			// swallowed and the label keeps its layout text.
			double balance = Double.parseDouble(appPreferences.getBalance());
			DecimalFormat df = new DecimalFormat("#.##");
			balanceText.setText(df.format(balance));
		} catch (Exception e) {
		}
	}

	private void fillAccountDetails() {
		AppPreferences appPreferences = new AppPreferences(this);
		firstNameText.setText(appPreferences.getFirstName());
		secondNameText.setText(appPreferences.getLastName());
		emailText.setText(appPreferences.getEmail());
		phoneNumberText.setText(appPreferences.getPhone());
		didPhoneNumberText.setText(appPreferences.getDidNumberContact());
	}
}
