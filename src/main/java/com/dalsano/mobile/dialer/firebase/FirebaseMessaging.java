/*
 * Firebase Cloud Messaging service that stores the device token and acts on data messages
 * according to their integer "type" field. Type 10 starts LinphoneService if it is not ready. Type
 * 11 reports a balance, type 13 logs the user out, and type 14 shows a notice. Any other type,
 * including a missing or non-numeric one, is treated as a content message: it is saved to
 * CallDatabase and shown, with an image when one can be downloaded. For types 11, 13 and 14 and
 * for content messages, isAppInForeground decides whether to open an activity at once or post a
 * system notification. Posted content messages also raise the "messagecount" counter in the
 * default SharedPreferences.
 */
package com.dalsano.mobile.dialer.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneService;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.launcher.LinphoneLauncherActivity;
import com.dalsano.mobile.dialer.activities.logout.LogoutNotification;
import com.dalsano.mobile.dialer.activities.notification.MessageNotification;
import com.dalsano.mobile.dialer.activities.smsbalance.FCMNotificationsmsBalance;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.CallDatabase;
import com.dalsano.mobile.dialer.notifications.FCMNotification;
import com.dalsano.mobile.dialer.notifications.FCMNotificationImage;
import com.dalsano.mobile.dialer.settings.SettingsManager;
import com.dalsano.mobile.dialer.utils.DateFormatter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

import org.linphone.core.Core;

public class FirebaseMessaging extends FirebaseMessagingService {


    @Override
    public void onNewToken(String token) {
        // The token is stored under "FCMToken", and "FCMRefresh" is set to true. apply() writes in
        // the background, so this method does not wait for the disk.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FirebaseMessaging.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FCMToken", token);
        editor.putBoolean("FCMRefresh", true);
        editor.apply();


        // The server-side update is wrapped in a Runnable and passed to DateFormatter.dispatch
        // rather than run inline here.
        DateFormatter.dispatch(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().updateFcmToken(token);
            }
        });

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {



        // Stays 0 when the type is missing or not numeric; Integer.parseInt throws
        // NumberFormatException for null as well as for bad text. The value 0 then lands in the
        // default branch.
        int messageType = 0;

        String title;
        String message;

        // Messages with an empty data map are ignored by this method.
        if (remoteMessage.getData().size() > 0) {

            String type = remoteMessage.getData().get("type");
            Log.e("type---", "" + type);
            try {
                messageType = Integer.parseInt(type);
            } catch (NumberFormatException e) {
                messageType = 0;
            }

            switch (messageType) {


                // The default branch is written first, but Java still matches cases 10, 11, 13 and
                // 14 before it. Only other type values reach this branch.
                default: {//message receive

                    title = remoteMessage.getData().get("title");
                    message = remoteMessage.getData().get("message");
                    Bitmap bitmap = null;
                    String datetime = "";


                    String imageUri = "";
                    try {
                        imageUri = remoteMessage.getData().get("image");
                        // downloadBitmap catches its own errors and returns null, so a missing,
                        // unreachable or undecodable image sends the message down the text-only
                        // path below. The fetch blocks until it finishes.
                        bitmap = downloadBitmap(imageUri);
                        Log.e("imageUri==", "" + imageUri);
                        Log.e("bitmap==", "" + bitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                        imageUri = "";
                    }
                    // database add
                    datetime = "" + Calendar.getInstance().getTimeInMillis();
                    CallDatabase callDatabase = new CallDatabase(getApplicationContext());
                    callDatabase.insertMessage(datetime, messageType, title, message, 1, imageUri);
                    callDatabase.close();



                    if (bitmap != null) {

                        if (isAppInForeground()) {
                            showImageNotification(title, message, imageUri);
                        } else {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FirebaseMessaging.this);
                            // The counter is raised only on the background paths. Messages shown
                            // while the app is in front leave it unchanged.
                            int msgcount = sharedPreferences.getInt("messagecount", 0) + 1;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("messagecount", msgcount);
                            editor.apply();

                            showMessageNotificationWithImage(title, message, messageType, bitmap);
                        }

                    } else {

                        if (isAppInForeground()) {
                            showFallbackNotification(title, message);
                        } else {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FirebaseMessaging.this);
                            int msgcount = sharedPreferences.getInt("messagecount", 0) + 1;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("messagecount", msgcount);
                            editor.apply();

                            showMessageNotification(title, message, messageType);
                        }

                    }


                }break;
                case 10:{

                    // If the service is already ready, this push does nothing more here.
                    if (!LinphoneService.isReady()) {
                        Log.i("FirebaseMessaging", "[Push Notification] Starting Service");
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClass(this, LinphoneService.class);
                        // The PushNotification extra tells the started service that a push caused
                        // the start.
                        intent.putExtra("PushNotification", true);
                        startService(intent);

                        Log.e("calllllll---", "" + type);

                    }

                }break;

                case 11: {

                    String longMessage = remoteMessage.getData().get("message");
                    String balance = remoteMessage.getData().get("balance");




                    if (isAppInForeground()) {

                        // In front, the balance screen opens at once and receives both the message
                        // and the balance.
                        Intent balanceIntent = new Intent(this, FCMNotificationsmsBalance.class);

                        balanceIntent.putExtra("message", longMessage);
                        balanceIntent.putExtra("balance", balance);

                        // An activity started from a Service context needs a new task.
                        balanceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(balanceIntent);

                    } else {
                        // In the background, only the message text goes into the notification,
                        // under a fixed title.
                        showNotification("Balance update", longMessage);
                    }

                }break;

                case 13: {//logout

                    String longMessage = remoteMessage.getData().get("message");
                    String notice = remoteMessage.getData().get("notice");




                    if (isAppInForeground()) {

                        Intent logoutIntent = new Intent(this, LogoutNotification.class);

                        logoutIntent.putExtra("message", longMessage);
                        logoutIntent.putExtra("title", notice);
                        // When the app is in front, this service does not call logOut itself; the
                        // isLogout extra is passed on to the activity.
                        logoutIntent.putExtra("isLogout", true);

                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(logoutIntent);

                    } else {
                        // In the background, a notification is posted and then logOut runs.
                        showNotificationAndLogout(notice, longMessage);
                    }

                }break;

                // In front, this opens LogoutNotification with isLogout false. In the background
                // it posts a notification; the user stays logged in.
                case 14: {

                    String longMessage = remoteMessage.getData().get("message");
                    // Unlike case 13, which reads "notice", the title here comes from the "title"
                    // key.
                    String notification = remoteMessage.getData().get("title");




                    if (isAppInForeground()) {

                        Intent logoutIntent = new Intent(this, LogoutNotification.class);

                        logoutIntent.putExtra("message", longMessage);
                        logoutIntent.putExtra("title", notification);
                        logoutIntent.putExtra("isLogout", false);
                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(logoutIntent);

                    } else {
                        showNotification(notification, longMessage);
                    }

                }break;
            }

        }
    }

    /**
     * True while one of the app's screens is in front: the importance of this app's process, as
     * the system ranks it. The app's own task list can't tell this, as its tasks stay listed in
     * the background.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the given object with the state of the calling process.
        ActivityManager.getMyMemoryState(appProcess);
        return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Posts a plain notification that opens LinphoneLauncherActivity when tapped.
     */
    public void showNotification(String title, String msg) {
        Log.e("NotificationImage", "-----NotificationImage---");
        Bitmap bm = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.linphone_logo);
        Random random = new Random();
        // The random number from 0 to 999 serves as both the PendingIntent request code and the
        // notification id. Two notifications usually get different ids and both stay visible. If
        // two draws match, say both 417, the later one replaces the earlier, and
        // FLAG_UPDATE_CURRENT refreshes the shared PendingIntent.
        int m = random.nextInt(1000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, m,
                new Intent(this, LinphoneLauncherActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = null;
        // From Android O on, a notification needs a channel. Creating channel "ID" again on each
        // call does not reset the user's settings for it. All four builder-based methods here
        // share this channel, so the sound and importance settings on that channel govern them all
        // from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "ID";
            CharSequence channelName = "Boom";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());

        } else {
            // Before O, no channel exists, so the sound set below applies directly to the
            // notification.
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }


        Notification noti = mBuilder
                .setSmallIcon(R.drawable.linphone_notification_icon)
                .setTicker(title)
                .setLargeIcon(bm)
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(msg).setContentIntent(pendingIntent).setAutoCancel(true)
                .build();
        notificationManager.notify(m, noti);

    }


    /**
     * Same notification as showNotification, followed by logOut.
     */
    public void showNotificationAndLogout(String title, String msg) {
        Bitmap bm = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.linphone_logo);
        Random random = new Random();
        int m = random.nextInt(1000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, m,
                new Intent(this, LinphoneLauncherActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "ID";
            CharSequence channelName = "Boom";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());

        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        Notification noti = mBuilder
                .setSmallIcon(R.drawable.linphone_notification_icon)
                .setTicker(title)
                .setLargeIcon(bm)
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(msg).setContentIntent(pendingIntent).setAutoCancel(true)
                .build();
        notificationManager.notify(m, noti);
        // The notification is posted first, so it still appears if logOut fails. logOut swallows
        // its own errors.
        logOut();

    }

    /**
     * Tapping this notification opens MessageNotification instead of the launcher.
     */
    public void showMessageNotification(String title, String msg, int type) {
        Bitmap bm = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.linphone_logo);
        Intent notificationIntent;
        notificationIntent = new Intent(this, MessageNotification.class);
        Random random = new Random();
        int m = random.nextInt(1000);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, m, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "ID";
            CharSequence channelName = "Boom";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());

        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        Notification noti = mBuilder
                .setSmallIcon(R.drawable.linphone_notification_icon)
                .setTicker(title)
                .setLargeIcon(bm)
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(msg).setContentIntent(pendingIntent).setAutoCancel(true)
                .build();

        notificationManager.notify(m, noti);
    }

    public void showMessageNotificationWithImage(String title, String msg, int type, Bitmap bitmap) {
        Bitmap bm = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.linphone_logo);
        Intent notificationIntent;
        notificationIntent = new Intent(this, MessageNotification.class);
        Random random = new Random();
        int m = random.nextInt(1000);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, m, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "ID";
            CharSequence channelName = "Boom";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());

        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        Notification noti = mBuilder
                .setSmallIcon(R.drawable.linphone_notification_icon)
                .setTicker(title)
                .setLargeIcon(bm)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setContentTitle(title)
                .setSound(soundUri)
                .setContentText(msg).setContentIntent(pendingIntent).setAutoCancel(true)
                .build();
        notificationManager.notify(m, noti);
    }


    /**
     * Used while the app is in front: it opens FCMNotification directly with the title and message
     * as extras, and each failure is logged and swallowed so the service keeps running.
     */
    private void showFallbackNotification(String title, String body) {
        // Newer platforms build the Notification with Notification.Builder. Older ones use the
        // Notification constructor and set the flags and defaults fields by hand.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            try {
                long when = System.currentTimeMillis();
                Intent intent = new Intent(this, FCMNotification.class);
                NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification noti = new Notification.Builder(this).setSmallIcon(R.drawable.linphone_notification_icon).setContentTitle(title).setContentText(body).setWhen(when).build();



                Random random = new Random();
                int m = random.nextInt(1000);

                intent.putExtra("title",title);
                intent.putExtra("message",body);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                noti.defaults |= Notification.DEFAULT_SOUND;
                noti.defaults |= Notification.DEFAULT_VIBRATE;
                noti.defaults |= Notification.DEFAULT_LIGHTS;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            try {
                long when = System.currentTimeMillis();
                Intent intent = new Intent(this, FCMNotification.class);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.linphone_notification_icon, body, when);

                Random random = new Random();
                int m = random.nextInt(1000);
                intent.putExtra("title",title);
                intent.putExtra("message",body);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * In-front counterpart for image messages: it opens FCMNotificationImage and passes the image
     * URL, not the decoded bitmap. Each failure is logged and swallowed.
     */
    private void showImageNotification(String title, String body, String url) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            try {
                long when = System.currentTimeMillis();
                Intent intent = new Intent(this, FCMNotificationImage.class);
                NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification noti = new Notification.Builder(this).setSmallIcon(R.drawable.linphone_notification_icon).setContentTitle(title).setContentText(body).setWhen(when).build();



                Random random = new Random();
                int m = random.nextInt(1000);

                intent.putExtra("title",title);
                intent.putExtra("image",url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                noti.defaults |= Notification.DEFAULT_SOUND;
                noti.defaults |= Notification.DEFAULT_VIBRATE;
                noti.defaults |= Notification.DEFAULT_LIGHTS;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            try {
                long when = System.currentTimeMillis();
                Intent intent = new Intent(this, FCMNotificationImage.class);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.linphone_notification_icon, body, when);

                Random random = new Random();
                int m = random.nextInt(1000);
                intent.putExtra("title",title);
                intent.putExtra("image",url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }



    /**
     * Fetches the URL over HttpURLConnection and decodes the body with BitmapFactory. It returns
     * null on any exception, including a null or malformed URL, and also when the data can't be
     * decoded as an image.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream input = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            urlConnection.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Clears the stored login through AppPreferences and then removes the SIP account data from
     * the Linphone core.
     */
    public void logOut() {
        Log.e("logOut","logOut");
        try {
            AppPreferences prefs = new AppPreferences(FirebaseMessaging.this);
            prefs.setLoggedIn(false);
            prefs.clearAll();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FirebaseMessaging.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Raises the same FCMRefresh flag that onNewToken sets.
            editor.putBoolean("FCMRefresh", true);
            editor.apply();

            Core core = CoreManager.getCore();
            // If the core is null, only the stored preferences are changed. Otherwise the default
            // proxy is unset, and all auth info and proxy configs are removed.
            if (core != null) {
                Log.e("logOut","core");
                core.setDefaultProxyConfig(null);
                core.clearAllAuthInfo();
                core.clearProxyConfig();
            }


        } catch (Exception e) {

        }
    }

}
