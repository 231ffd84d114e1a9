/*
 * Activity that copies the launching intent's "title" and "message" extras into its two text views
 * and closes itself when OK is tapped.
 */
package com.dalsano.mobile.dialer.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;

/**
 * Shows a pushed message ("title" and "message" extras) while the app is in front. OK closes it.
 */
public class FCMNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which otherwise finds nothing.
        setContentView(R.layout.fcm_notification);

        TextView titleView = (TextView) findViewById(R.id.txtTitle);
        TextView messageView = (TextView) findViewById(R.id.txtMessage);
        Button okButton = (Button) findViewById(R.id.btnOK);

        // An extra missing from the intent yields null, so that view shows no text.
        titleView.setText(getIntent().getStringExtra("title"));
        messageView.setText(getIntent().getStringExtra("message"));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() ends only this activity, returning to whatever was beneath it.
                finish();
            }
        });
    }
}
