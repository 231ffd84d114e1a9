/*
 * Exercises the FirebaseMessaging service by calling onNewToken and onMessageReceived directly
 * with data-only messages, and fakes the app's front or background state through the shadow
 * ActivityManager. A LinphoneService is created before each test so a core exists, and it is
 * destroyed after. Results are checked where the service leaves them: the next started activity or
 * service, posted notifications, the message database, the preferences and the core's accounts. In
 * these tests the type field picks the path: none for a plain message, 10 a call, 11 a balance, 13
 * a logout, 14 a notice.
 */
package com.dalsano.mobile.dialer.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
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
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Each test does the push host's part: it calls the service as Google's service would. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LinphoneService> linphone;
    private FirebaseMessaging service;

    @Before
    public void startServices() {
        // LinphoneService is created first, so CoreManager holds a core when the messaging service
        // handles a push; tests that need it absent destroy it.
        linphone = Robolectric.buildService(LinphoneService.class).create();
        service = Robolectric.buildService(FirebaseMessaging.class).create().get();
    }

    @After
    public void stopLinphone() {
        linphone.destroy();
    }

    @Test
    public void aNewTokenBeforeLinphoneServiceIsStoredAndHandedToTheSettings() {
        // The token arrives while no core exists, yet it must reach both stores: FCMToken in the
        // default preferences and push_token in the sip_settings file that SettingsManager uses.
        linphone.destroy();
        service.onNewToken("token-1");
        // Idling runs any work the service posted to the main looper before the stores are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("FCMToken", null));
        assertEquals("token-1", app.getSharedPreferences("sip_settings", 0).getString("push_token", null));
        // A newly created LinphoneService must not clear the stored token.
        linphone = Robolectric.buildService(LinphoneService.class).create();
        assertEquals("token-1", app.getSharedPreferences("sip_settings", 0).getString("push_token", null));
    }

    @Test
    public void aMessageIsStoredThenShownInFrontOrPostedInTheBackground() {
        appInFront(true);
        push("title", "Hello", "message", "Welcome aboard");

        // The message is stored before anything is shown; the columns are named tittle and
        // subtittle, and a plain message has type 0.
        Cursor rows = new CallDatabase(app).getMessages();
        assertTrue(rows.moveToFirst());
        assertEquals("Hello", rows.getString(rows.getColumnIndexOrThrow("tittle")));
        assertEquals("Welcome aboard", rows.getString(rows.getColumnIndexOrThrow("subtittle")));
        assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("type")));
        Activity shown = open(FCMNotification.class);
        assertEquals("Hello", text(shown, R.id.txtTitle));
        assertEquals("Welcome aboard", text(shown, R.id.txtMessage));
        shown.findViewById(R.id.btnOK).performClick();
        assertTrue(shown.isFinishing());

        appInFront(false);
        push("title", "Later", "message", "While away");

        assertEquals(2, new CallDatabase(app).countMessages());
        // In the background no screen is started; the posted notification opens
        // MessageNotification instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification posted = notification("Later");
        assertEquals("While away", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpens(MessageNotification.class, posted);
        // The unread count is 1 after two messages, so only the one posted in the background
        // counted.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("messagecount", 0));

        // The process was started for the push alone: the app has no task at all.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        // With no task listed at all, the push still ends in a notification, not a started screen.
        push("title", "Cold", "message", "No task yet");
        assertNull(shadowOf(app).getNextStartedActivity());
        notification("Cold");
    }

    @Test
    public void aMessageWithAnImageShowsItWithPlaceholderOnFailure() throws Exception {
        // A 20 by 10 PNG is served from an ephemeral port; its width of 20 tells the loaded image
        // apart from the placeholder.
        BufferedImage picture = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /offer.png exists; other paths get 404 with no body, since a length of -1 tells
            // HttpServer that no body follows.
            boolean found = exchange.getRequestURI().getPath().equals("/offer.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            exchange.getResponseBody().write(found ? png.toByteArray() : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registers Picasso's provider, which supplies the context behind Picasso.get.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            appInFront(true);
            push("title", "Offer", "message", "See the picture", "image", base + "/offer.png");

            Activity shown = open(FCMNotificationImage.class);
            assertEquals("Offer", text(shown, R.id.txtTitle));
            assertEquals(20, waitForImage(shown, 20).getWidth());
            shown.findViewById(R.id.btnOK).performClick();
            assertTrue(shown.isFinishing());

            appInFront(false);
            push("title", "Offer 2", "message", "See it later", "image", base + "/offer.png");
            // In the background the image goes into the notification as its big picture.
            assertNotNull(notification("Offer 2").extras.getParcelable(Notification.EXTRA_PICTURE));

            // The failing load is tested by opening the screen directly with a missing path,
            // without a push.
            Intent broken = new Intent(app, FCMNotificationImage.class)
                    .putExtra("title", "Gone").putExtra("image", base + "/gone.png");
            Activity failed = Robolectric.buildActivity(FCMNotificationImage.class, broken).setup().get();
            // The expected width is the placeholder drawable's own bitmap width.
            int placeholder = ((BitmapDrawable) app.getDrawable(R.drawable.linphone_notification_icon)).getBitmap().getWidth();
            assertEquals(placeholder, waitForImage(failed, placeholder).getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCallPushStartsLinphoneServiceWhenItIsNotReady() {
        // While LinphoneService is ready, a call push starts nothing.
        push("type", "10");
        assertNull(shadowOf(app).getNextStartedService());

        linphone.destroy();
        // Once the service is gone, the push starts it with PushNotification set, which
        // onStartCommand reads to tell a push start from a launcher start.
        push("type", "10");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LinphoneService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("PushNotification", false));
    }

    @Test
    public void aBalancePushShowsTheBalanceScreenInFront() {
        appInFront(true);
        // The balance 12.5 is shown as "Balance: 12.50" with two decimals, while the message text
        // is passed through as it is.
        push("type", "11", "message", "Your balance is 12.50", "balance", "12.5");

        Activity shown = open(FCMNotificationsmsBalance.class);
        assertEquals("Your balance is 12.50", text(shown, R.id.txtMessage));
        assertEquals("Balance: 12.50", text(shown, R.id.txtBalance));
        shown.findViewById(R.id.btnOK).performClick();
        assertTrue(shown.isFinishing());

        // Without a balance field, the balance line stays empty.
        push("type", "11", "message", "Your balance changed");
        shown = open(FCMNotificationsmsBalance.class);
        assertEquals("Your balance changed", text(shown, R.id.txtMessage));
        assertEquals("", text(shown, R.id.txtBalance));

        appInFront(false);
        push("type", "11", "message", "Your balance is 2.00", "balance", "2");
        // In the background the notification carries the fixed title "Balance update", with the
        // message as its text.
        assertEquals("Your balance is 2.00",
                notification("Balance update").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void inFrontANoticeOnlyClosesAndALogoutPushLogsOutOnDismissal() {
        // loggedIn adds one account to the core created in startServices; the count of 1 after the
        // notice shows that the account survived.
        Core core = loggedIn();
        // LinphoneActivity is kept open so the logout can be seen finishing it.
        ActivityController<LinphoneActivity> main = Robolectric.buildActivity(LinphoneActivity.class).setup();
        appInFront(true);

        push("type", "14", "title", "Notice", "message", "Maintenance tonight");
        Activity notice = open(LogoutNotification.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Notice", text(dialog, R.id.txtTitle));
        assertEquals("Maintenance tonight", text(dialog, R.id.txtMessage));
        // OK only closes the notice; idling lets any work posted by the dismissal run before the
        // checks.
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
        assertTrue(new AppPreferences(app).isLoggedIn());
        assertEquals(1, core.getProxyConfigList().length);

        // A logout push takes its title from the notice key, not from title. Dismissing it
        // finishes both screens and clears the sign-in and the core's accounts.
        push("type", "13", "notice", "Signed out", "message", "Your account was closed");
        Activity logout = open(LogoutNotification.class);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Signed out", text(dialog, R.id.txtTitle));
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logout.isFinishing());
        assertTrue(main.get().isFinishing());
        assertLoggedOut(core);
        main.destroy();
    }

    @Test
    public void inTheBackgroundANoticeIsPostedAndALogoutPushAlsoLogsOut() {
        appInFront(false);
        Core core = loggedIn();
        // In the background a notice and a logout both post a notification that opens
        // LinphoneLauncherActivity, and the logout clears the account without any dismissal.
        push("type", "14", "title", "Notice", "message", "Maintenance tonight");
        assertOpens(LinphoneLauncherActivity.class, notification("Notice"));
        assertTrue(new AppPreferences(app).isLoggedIn());
        assertEquals(1, core.getProxyConfigList().length);

        push("type", "13", "notice", "Signed out", "message", "Bye");
        assertOpens(LinphoneLauncherActivity.class, notification("Signed out"));
        assertLoggedOut(core);
    }

    /** The app's own task stays listed in the background; its process's importance tells. */
    private void appInFront(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, LinphoneActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // The entry carries the pid of the process the code under test runs in; FOREGROUND stands
        // for in front and CACHED for the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key. The message is delivered synchronously on the test thread.
     */
    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("to");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    /**
     * Consumes the next started activity, checks its class and launches it with that same intent,
     * so its extras reach the screen.
     */
    private <T extends Activity> T open(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Searches every posted notification by EXTRA_TITLE and fails the test when none matches, so
     * it also asserts that one was posted.
     */
    private Notification notification(String title) {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : all) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        throw new AssertionError("no notification titled " + title);
    }

    private static void assertOpens(Class<?> screen, Notification posted) {
        // The content intent's saved intent names the screen that a tap would open.
        assertEquals(screen.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Marks the preferences as logged in and gives the core one default account with its auth
     * info, which is the state a logout must undo.
     */
    private Core loggedIn() {
        AppPreferences prefs = new AppPreferences(app);
        prefs.setLoggedIn(true);
        prefs.setMobile("237670000001");
        Core core = CoreManager.getCore();
        ProxyConfig account = core.createProxyConfig();
        account.setIdentityAddress(Factory.instance().createAddress("sip:15550001111@sip.example.org"));
        core.addProxyConfig(account);
        core.setDefaultProxyConfig(account);
        core.addAuthInfo(Factory.instance().createAuthInfo("15550001111", null, "secret", null, null, "sip.example.org"));
        return core;
    }

    private void assertLoggedOut(Core core) {
        AppPreferences prefs = new AppPreferences(app);
        assertFalse(prefs.isLoggedIn());
        // The phone may come back null or empty after logout; either one passes.
        assertTrue(prefs.getPhone() == null || prefs.getPhone().isEmpty());
        assertEquals(0, core.getProxyConfigList().length);
        assertNull(core.getDefaultProxyConfig());
    }

    private static android.graphics.Bitmap waitForImage(Activity screen, int width) throws InterruptedException {
        ImageView image = screen.findViewById(R.id.imgNotification);
        // Runs up to 100 rounds, each moving the paused clock 100 ms and sleeping 30 ms so
        // Picasso's loader threads can finish, for about 3 s of real waiting at most.
        for (int i = 0; i < 100; i++) {
            // Picasso batches its results for 200 ms of the (paused) clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width) {
                break;
            }
            Thread.sleep(30);
        }
        // Returns whatever bitmap is shown after the loop, so a miss fails here or in the caller's
        // width assertion.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
