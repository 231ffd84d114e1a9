/*
 * Robolectric tests of the launch path. With no network, a dialog ends the launch. With
 * permissions missing, an explanation dialog leads to the system request and then to the login
 * chooser. With a stored sign-in, the launcher refreshes tokens and opens the main screen. The
 * launch helper plays the host's part by building the service the launcher asked to start, then
 * waits until either a dialog or a started activity appears. The service controller field is
 * shared by the helper, the tests and the @After hook, which destroys whatever service a test
 * left.
 */
package com.dalsano.mobile.dialer.activities.launcher;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.LinphoneService;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.selectlogin.SelectLogin;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallLog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinphoneLauncherActivityTest {
    /**
     * The five permissions the grant and refusal results below refer to, one result code per entry
     * in this order; CAMERA is at index 4.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};

    @Rule
    public BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LinphoneService> service;

    @Before
    public void noServiceYet() {
        // Creating and at once destroying the service leaves none running when a test begins.
        Robolectric.buildService(LinphoneService.class).create().destroy();
    }

    @After
    public void stopService() {
        // Stays null when a test never built a service, for example when the launcher asked for
        // none.
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the launcher and, as the host does, the service it asks for. */
    private ActivityController<LinphoneLauncherActivity> launch() throws InterruptedException {
        ActivityController<LinphoneLauncherActivity> controller = Robolectric.buildActivity(LinphoneLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        LinphoneLauncherActivity launcher = controller.get();
        // Robolectric only records the start request; building the service from that intent and
        // calling startCommand is what actually runs it.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(LinphoneService.class, started).create().startCommand(0, 1);
        }
        // Either outcome ends the wait: a dialog (no network or missing permissions) or the next
        // activity once the launch goes through.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null || shadowOf(launcher).peekNextStartedActivity() != null);
        return controller;
    }

    @Test
    public void withoutNetworkTheNetworkDialogShowsAndOkCloses() throws InterruptedException {
        // A null active network makes the device look offline to the launcher.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinphoneLauncherActivity launcher = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No internet connection", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        dialog.findViewById(R.id.ok_butn).performClick();
        assertTrue(!dialog.isShowing() && launcher.isFinishing());
    }

    @Test
    public void missingPermissionsAreExplainedThenAskedThenSelectLoginOpens() throws InterruptedException {
        ActivityController<LinphoneLauncherActivity> controller = launch();
        LinphoneLauncherActivity launcher = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.PermissionDes), ((TextView) dialog.findViewById(R.id.body)).getText().toString());

        dialog.findViewById(R.id.submit_butn).performClick();
        // The request goes out only after the explanation's submit button is pressed; its fifth
        // entry must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[4]);
        // Denied: the answer's dialog (to the app's settings) stays on top as the screen resumes.
        launcher.onRequestPermissionsResult(200, PERMISSIONS, new int[]{-1, -1, -1, -1, -1});
        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.settings_capital), ((TextView) denied.findViewById(R.id.submit_butn)).getText().toString());
        // assertSame checks by identity that pausing and resuming does not replace the denied
        // dialog with a new one.
        controller.pause().resume();
        assertSame(denied, ShadowDialog.getLatestDialog());

        // Granting in the shadow application makes a permission check agree with the all-zero
        // (PERMISSION_GRANTED) result passed next.
        shadowOf(app).grantPermissions(PERMISSIONS);
        launcher.onRequestPermissionsResult(200, PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        assertEquals(SelectLogin.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoggedInUserGetsNewTokensAndFindsAccountAndHistoryAtTheNextStart() throws Exception {
        // First session: a running service and a signed-in main screen place a call to 111, whose
        // log must survive the service being destroyed.
        service = Robolectric.buildService(LinphoneService.class).create();
        backend.signIn("237670000001");
        call(Robolectric.buildActivity(LinphoneActivity.class).setup().get(), "111");
        service.destroy();

        // The next start: the launcher starts the service, refreshes the tokens, opens the main screen.
        AppPreferences prefs = new AppPreferences(app);
        // The token is read before relaunch, and the wait below ends only once a different one has
        // been stored.
        String oldToken = prefs.getAccessToken();
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        service = Robolectric.buildService(LinphoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        BackendRule.await(() -> !oldToken.equals(prefs.getAccessToken()));
        // Idling the main looper for 500 ms runs work posted with a delay before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals("\"237650000001\" <sip:237650000001@sip.dalsano.test>", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
        call(main, "222");
        // Call logs come newest first: index 0 is the call from this session, index 1 the call
        // made before the restart.
        CallLog[] history = CoreManager.getCore().getCallLogs();
        assertEquals("sip:222@sip.dalsano.test", history[0].getRemoteAddress().asString());
        assertEquals("sip:111@sip.dalsano.test", history[1].getRemoteAddress().asString());

        main.logout();
        service.destroy();
        service = Robolectric.buildService(LinphoneService.class).create();
        // After logout and a fresh service, the core holds no proxy configuration, default or
        // otherwise.
        assertNull(CoreManager.getCore().getDefaultProxyConfig());
        assertEquals(0, CoreManager.getCore().getProxyConfigList().length);
    }

    /**
     * Types the number into the address field and presses call; the history checks rely on each
     * press leaving one call log entry.
     */
    private static void call(LinphoneActivity main, String number) {
        ((TextView) main.findViewById(R.id.address)).setText(number);
        main.findViewById(R.id.call).performClick();
    }
}
