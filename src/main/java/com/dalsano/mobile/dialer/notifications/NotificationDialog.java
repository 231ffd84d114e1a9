/*
 * Builds a complete dialog in its constructor, filling title and message from the arguments, so a
 * caller only has to show() it.
 */
package com.dalsano.mobile.dialer.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;

/**
 * A notice with a title, a message and an OK button that dismisses it.
 */
public class NotificationDialog extends Dialog {

    public NotificationDialog(Activity activity, String title, String message) {
        super(activity);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification);

        TextView titleView = (TextView) findViewById(R.id.txtTitle);
        TextView messageView = (TextView) findViewById(R.id.txtMessage);
        Button okButton = (Button) findViewById(R.id.btnOK);

        titleView.setText(title);
        messageView.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() closes only the dialog; the owning activity stays as it was.
                dismiss();
            }
        });
    }
}
