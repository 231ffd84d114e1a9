/*
 * A message list that reads stored messages from CallDatabase and shows them in a vertical
 * RecyclerView. onCreate counts messages first. If there are any, it hides the empty-state image
 * and starts LoadMessagesTask; otherwise it shows the image and loads nothing. The task turns
 * every row into a Message with a short "month, day" label on a worker thread, then attaches an
 * adapter over the filled list on the UI thread. The balance label is refreshed on each onResume.
 */
package com.dalsano.mobile.dialer.activities.notification;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.adapters.MessageCenterAdapter;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.CallDatabase;
import com.dalsano.mobile.dialer.models.message.Message;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MessageNotification extends Activity {

    /**
     * Written only by doInBackground and handed to the adapter in onPostExecute; AsyncTask makes
     * the worker's writes visible to onPostExecute.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    public MessageCenterAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    LinearLayout backLayout;
    ImageView notificationImage;
    private TextView balanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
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
        CallDatabase mDatabaseHelper = new CallDatabase(getApplicationContext());
        int count = 0;
        // If countMessages throws NumberFormatException, count stays 0 and the empty-state image
        // is shown instead of the list.
        try {
            count = mDatabaseHelper.countMessages();
        } catch (NumberFormatException e) {
        }
        // This helper is closed before the task opens its own, so the two never share a connection
        // object.
        mDatabaseHelper.close();
        // The image is hidden at once, but the list only appears when onPostExecute sets the
        // adapter, so the screen stays blank until then.
        if (count > 0) {
            new LoadMessagesTask().execute();
            notificationImage.setVisibility(View.GONE);
        } else {
            notificationImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences appPreferences = new AppPreferences(this);
        try {
            double balance = Double.parseDouble(appPreferences.getBalance());
            DecimalFormat df = new DecimalFormat("#.##");
            balanceText.setText(df.format(balance));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.linear_back);
        notificationImage = (ImageView) findViewById(R.id.image_notification);
        balanceText = (TextView)findViewById(R.id.text_balance);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_message);
        // Vertical and not reversed, so rows appear in the order the cursor returns them.
        layoutManager = new LinearLayoutManager(MessageNotification.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The String parameters and progress type are unused; the result is a fixed "Executed" that
     * showMessages ignores.
     */
    public class LoadMessagesTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {

            CallDatabase mDatabaseHelper = new CallDatabase(MessageNotification.this);
            // A null cursor skips the loop, and the adapter is still attached with an empty list.
            Cursor data = mDatabaseHelper.getMessages();

            if (data != null) {
                if (data.moveToFirst()) {
                    do {

                        // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                        // missing, and nothing here catches it.
                        int message_id = data.getInt(data.getColumnIndexOrThrow("message_id"));
                        int type = data.getInt(data.getColumnIndexOrThrow("type"));
                        String datetime = data.getString(data.getColumnIndexOrThrow("datetime"));
                        String tittle = data.getString(data.getColumnIndexOrThrow("tittle"));
                        String subtittle = data.getString(data.getColumnIndexOrThrow("subtittle"));
                        int first = data.getInt(data.getColumnIndexOrThrow("first"));
                        String imageurl = data.getString(data.getColumnIndexOrThrow("imageurl"));

                        Calendar messageTime = Calendar.getInstance();
                        // datetime holds epoch milliseconds as text; a non-numeric value throws
                        // NumberFormatException out of doInBackground.
                        messageTime.setTimeInMillis(Long.parseLong(datetime));
                        // Uses the default locale and time zone and drops the year: a message
                        // stamped on 5 March shows as "Mar, 5" in an English locale.
                        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
                        String month_name = month_date.format(messageTime.getTime());
                        String date = month_name + ", " + messageTime.get(Calendar.DAY_OF_MONTH);

                        Message message = new Message(tittle, subtittle, date, type, message_id, first, imageurl);

                        messages.add(message);

                    } while (data.moveToNext());
                }
                // Closed only when non-null, after all rows are read; the helper itself is closed
                // afterwards on every path.
                data.close();
            }

            mDatabaseHelper.close();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            showMessages(result);
        }

        protected void showMessages(String result) {

            // The adapter wraps the same list the task filled, so the list must be complete before
            // this runs on the UI thread.
            adapter = new MessageCenterAdapter(MessageNotification.this, messages);

            recyclerView.setAdapter(adapter);
        }
    }
}
