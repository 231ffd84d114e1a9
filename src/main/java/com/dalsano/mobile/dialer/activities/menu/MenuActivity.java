/*
 * A side menu screen that shows the stored balance and opens a separate screen for each menu row.
 * onCreate sets the layout, tints the status bar, publishes the instance and the balance label
 * through static fields, then finds the rows and registers this activity as their one click
 * listener. onClick picks the action from the tapped view's id. onResume reads the balance again
 * from preferences every time the menu comes to the front, so a value changed on another screen
 * shows on return. onDestroy clears the statics only when they still belong to this instance.
 */
package com.dalsano.mobile.dialer.activities.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.about.About;
import com.dalsano.mobile.dialer.activities.checkrate.CheckRates;
import com.dalsano.mobile.dialer.activities.myaccount.MyAccount;
import com.dalsano.mobile.dialer.activities.notification.MessageNotification;
import com.dalsano.mobile.dialer.activities.rechargeHistory.RechargeHistoryActivity;
import com.dalsano.mobile.dialer.activities.stripe.PaymentMethodActivity;
import com.dalsano.mobile.dialer.activities.transfer.TransferCredit;
import com.dalsano.mobile.dialer.data.AppPreferences;

import java.text.DecimalFormat;

public class MenuActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled once by initViews; every row shares this activity as its listener, and onClick tells
	 * them apart by view id.
	 */
	private RelativeLayout rechargeLayout, transferCreditLayout, checkRateLayout,notificationLayout, myAccountLayout, aboutLayout, logoutLayout,rechargeHistoryLayout;
	private LinearLayout backLayout;
	/**
	 * Static so other classes can reach the label. It points at the view of the most recently
	 * created instance, is assigned in onCreate and cleared when that instance is destroyed.
	 */
	public static TextView balanceText;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to the same object, so
	 * an older instance being destroyed does not wipe a newer one.
	 */
	public static MenuActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_side_settings);
		// setStatusBarColor exists from API 21 on and only takes effect with
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; older devices keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
		}
		instance = this;
		// initViews must run first: setClickListeners dereferences the fields it assigns, and
		// reversing the calls would throw a NullPointerException.
		initViews();
		setClickListeners();
		new AppPreferences(this);
		// Looked up in onCreate, which always runs before onResume, so the label is set by the
		// time onResume formats the balance into it.
		balanceText = (TextView) findViewById(R.id.text_balance);
	}

	private void initViews() {
		rechargeLayout = (RelativeLayout) findViewById(R.id.relative_recharge);
		transferCreditLayout = (RelativeLayout) findViewById(R.id.relative_transfer_credit);
		checkRateLayout = (RelativeLayout) findViewById(R.id.relative_check_rate);
		notificationLayout = (RelativeLayout) findViewById(R.id.relative_notification);
		myAccountLayout = (RelativeLayout) findViewById(R.id.relative_my_account);
		aboutLayout = (RelativeLayout) findViewById(R.id.relative_about);
		logoutLayout = (RelativeLayout) findViewById(R.id.linear_logout);
		backLayout = (LinearLayout) findViewById(R.id.linear_back);
		rechargeHistoryLayout = (RelativeLayout) findViewById(R.id.relative_recharge_history);
	}

	private void setClickListeners() {
		rechargeLayout.setOnClickListener(this);
		transferCreditLayout.setOnClickListener(this);
		checkRateLayout.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
		myAccountLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		rechargeHistoryLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// Ids not listed here fall through with no action.
		switch (v.getId()) {
		case R.id.linear_back:
			finish();
			break;
		case R.id.relative_recharge:
			// The tapped row gets the selected-state drawable just before the next screen is
			// started.
			rechargeLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
			Intent recharge = new Intent(this,PaymentMethodActivity.class);
			startActivity(recharge);
			break;

			case R.id.relative_recharge_history:
				rechargeHistoryLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
				Intent recharge_history = new Intent(this,RechargeHistoryActivity.class);
				startActivity(recharge_history);
				break;

		case R.id.relative_transfer_credit:
			transferCreditLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
			Intent transferCredit = new Intent(this, TransferCredit.class);
			startActivity(transferCredit);
			break;
		case R.id.relative_check_rate:
			checkRateLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
			Intent checkRate = new Intent(this, CheckRates.class);
			startActivity(checkRate);
			break;
		case R.id.relative_notification:
			notificationLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
			Intent notification = new Intent(this, MessageNotification.class);
			startActivity(notification);
			break;
		case R.id.relative_my_account:
			myAccountLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
			Intent myAccount = new Intent(this, MyAccount.class);
			startActivity(myAccount);
			break;
		case R.id.relative_about:
			aboutLayout.setBackgroundResource(R.drawable.edittext_selected_state_fragmnt_side);
			Intent about = new Intent(this, About.class);
			startActivity(about);
			break;
		// finish() only asks for this activity to close, so the logout call still runs in this
		// same click, after the menu is marked to finish.
		case R.id.linear_logout:
			finish();
			LinphoneActivity.instance().logout();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPreferences appPreferences = new AppPreferences(this);
		try {
			// "#.##" keeps at most two decimals and drops trailing zeros: a stored "12.3456" shows
			// as "12.35" and "5.0" as "5". A null or non-numeric value throws, is caught, and the
			// label keeps its old text.
			double balance = Double.parseDouble(appPreferences.getBalance());
			DecimalFormat df = new DecimalFormat("#.##");
			balanceText.setText(df.format(balance));
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		// A finished menu is not kept alive by the statics.
		if (instance == this) {
			instance = null;
			balanceText = null;
		}
		super.onDestroy();
	}

}
