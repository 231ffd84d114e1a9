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
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.LinphoneService;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.selectlogin.SelectLogin;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinphoneLauncherActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};

    @Rule
    public BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LinphoneService> service;

    @Before
    public void noServiceYet() {
        Robolectric.buildService(LinphoneService.class).create().destroy();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the launcher and, as the host does, the service it asks for. */
    private LinphoneLauncherActivity launch() throws InterruptedException {
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(LinphoneService.class, started).create().startCommand(0, 1);
        }
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null || shadowOf(launcher).peekNextStartedActivity() != null);
        return launcher;
    }

    @Test
    public void withoutNetworkTheNetworkDialogShowsAndOkCloses() throws InterruptedException {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinphoneLauncherActivity launcher = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No internet connection", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        dialog.findViewById(R.id.ok_butn).performClick();
        assertTrue(!dialog.isShowing() && launcher.isFinishing());
    }

    @Test
    public void missingPermissionsAreExplainedThenAskedThenSelectLoginOpens() throws InterruptedException {
        LinphoneLauncherActivity launcher = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.PermissionDes), ((TextView) dialog.findViewById(R.id.body)).getText().toString());

        dialog.findViewById(R.id.submit_butn).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[4]);
        shadowOf(app).grantPermissions(PERMISSIONS);
        launcher.onRequestPermissionsResult(200, PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        assertEquals(SelectLogin.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoggedInUserGetsNewTokensThenTheMainScreen() throws InterruptedException {
        backend.signIn("237670000001");
        AppPreferences prefs = new AppPreferences(app);
        prefs.setLoggedIn(true);
        String oldToken = prefs.getAccessToken();
        service = Robolectric.buildService(LinphoneService.class).create();
        SettingsManager.getInstance().markSetupComplete();

        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        BackendRule.await(() -> !oldToken.equals(new AppPreferences(app).getAccessToken()));
        assertNotEquals(null, new AppPreferences(app).getAccessToken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(LinphoneActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
