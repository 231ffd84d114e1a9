/*
 * Shows a NotificationDialog with the "title" and "message" intent extras, and closes the activity
 * when the dialog is dismissed or back is pressed. If the "isLogout" extra is true, closing first
 * calls logout on the LinphoneActivity instance. Without extras no dialog is shown and the
 * activity stays open.
 */
package com.dalsano.mobile.dialer.activities.logout;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.notifications.NotificationDialog;

public class LogoutNotification extends Activity {
    private String message,title;
    /**
     * Taken from the "isLogout" extra; it stays false when that extra is absent.
     */
    private boolean logoutRequested = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras != null ) {
            message = extras.getString("message");
            title = extras.getString("title");
            logoutRequested = extras.getBoolean("isLogout");
            NotificationDialog dialog = new NotificationDialog(this,title,message);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Gives the dialog a rounded background on API 21 and above.
                dialog.getWindow().setBackgroundDrawable(getDrawable(R.drawable.bg_curved_button));
            }
            dialog.show();
            // The listener is added after show, but it still runs on any later dismissal.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (logoutRequested){
                        logoutAndFinish();
                    }else
                        finish();
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the branch only adds the logout.
        super.onBackPressed();
        if (logoutRequested) {
            logoutAndFinish();
        } else{
            finish();
        }
    }

    /**
     * Logs out before finishing, so the session ends even though this screen closes.
     */
    private void logoutAndFinish() {
        LinphoneActivity.instance().logout();
        finish();
    }


}
