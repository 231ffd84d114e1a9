package com.dalsano.mobile.dialer.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;
import com.squareup.picasso.Picasso;

/**
 * Shows a pushed picture: the "title" extra and the image at the "image" URL. The placeholder
 * stays when the image cannot be loaded. OK closes it.
 */
public class FCMNotificationImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification_image);

        TextView titleView = (TextView) findViewById(R.id.txtTitle);
        ImageView imageView = (ImageView) findViewById(R.id.imgNotification);
        Button okButton = (Button) findViewById(R.id.btnOK);

        titleView.setText(getIntent().getStringExtra("title"));
        Picasso.get().load(getIntent().getStringExtra("image"))
                .placeholder(R.drawable.linphone_notification_icon)
                .error(R.drawable.linphone_notification_icon)
                .into(imageView);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
