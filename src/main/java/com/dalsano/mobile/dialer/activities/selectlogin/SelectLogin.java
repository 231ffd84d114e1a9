/*
 * Sends the sign-up button to LoginDetails and the log-in button to AllreadyLogin, without
 * finishing, so back returns here.
 */
package com.dalsano.mobile.dialer.activities.selectlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.allreadylogin.AllreadyLogin;
import com.dalsano.mobile.dialer.activities.login.LoginDetails;

/**
 * First screen of a user who is not logged in: sign up or log in.
 */
public class SelectLogin extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_login);
        findViewById(R.id.btn_signup).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click other than sign-up, here only the log-in button, opens AllreadyLogin.
        startActivity(new Intent(this, v.getId() == R.id.btn_signup ? LoginDetails.class : AllreadyLogin.class));
    }
}
