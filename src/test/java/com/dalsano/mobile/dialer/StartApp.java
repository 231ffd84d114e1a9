/*
 * Runs the app the way a device launcher would, against the local backend that BackendRule starts,
 * and reports the first screen it settles on. It grants every requested permission, resolves the
 * launcher activity and sets it up. It then keeps creating and starting the services the app asks
 * for while the looper idles, until an activity is started, a dialog appears, the launcher
 * finishes or 15 seconds pass. The reached screen, or a showing dialog, has its visible texts
 * printed and is drawn to target/start-screen.png.
 */
package com.dalsano.mobile.dialer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app as its host does, with the backend replacement
 * running, and shows the first screen reached: its activity and texts, and target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host grants what the user allowed when installing.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first MAIN/LAUNCHER activity of this package; get(0) throws if the manifest
        // declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity launched = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();

        // The host creates the services the app starts, until the app opens its next screen or a dialog.
        Intent next = null;
        // Each pass starts at most one pending service. The loop ends on whichever comes first: a
        // started activity, a dialog, the launcher finishing, or the 15 s deadline.
        for (long end = System.currentTimeMillis() + 15000; next == null && ShadowDialog.getLatestDialog() == null
                && !launched.isFinishing() && System.currentTimeMillis() < end; ) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // startCommand(0, 1) passes no flags and start id 1, as for a first start.
                Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            }
            // Advancing 50 ms of looper time lets delayed posts fire, while the real sleep gives
            // background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            next = shadowOf(launched).getNextStartedActivity();
        }
        // Only the first activity the launcher starts is followed; screens it opens in turn are
        // not.
        Activity screen = next == null ? launched
                : Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog's window is reported and drawn instead of the activity's.
        View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        System.out.println("Screen reached: " + screen.getClass().getName() + (shown != screen.getWindow().getDecorView() ? " (dialog)" : ""));
        printTexts(shown);

        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects zero sizes when the
        // view was never laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(shown.getWidth(), 1), Math.max(shown.getHeight(), 1), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees are skipped whole. Non-empty texts of TextViews, buttons
        // included, print depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
