package com.dalsano.mobile.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalsano.mobile.dialer.activities.verify.VerifySms;
import com.dalsano.mobile.dialer.data.AppConfig;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.AccountServiceGrpc;
import api.LoginRequest;
import backend.BackendServer;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement before each test, points AppConfig at it, and stops it after.
 */
public class BackendRule extends ExternalResource {

    private BackendServer server;
    private ServiceController<LinphoneService> service;
    private String host, port, billingUrl;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start();
        host = AppConfig.serverHost;
        port = AppConfig.serverPort;
        billingUrl = AppConfig.billingBaseUrl;
        AppConfig.serverHost = "127.0.0.1";
        AppConfig.serverPort = String.valueOf(server.grpcPort());
        AppConfig.billingBaseUrl = "http://127.0.0.1:" + server.httpPort() + "/";
    }

    @Override
    protected void after() {
        server.stop();
        if (service != null) {
            service.destroy();
        }
        AppConfig.serverHost = host;
        AppConfig.serverPort = port;
        AppConfig.billingBaseUrl = billingUrl;
    }

    public BackendServer server() {
        return server;
    }

    /**
     * Signs a registered user in as a user does: the server issues a code for the number (as the
     * log-in screen asks it to), which is typed into VerifySms; the screen's own code stores what
     * it stores. As the host does, LinphoneService is created first when it is not running.
     * Returns once VerifySms opened its next screen.
     */
    public void signIn(String mobile) throws Exception {
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.grpcPort()).useTransportSecurity().build();
        try {
            if (!AccountServiceGrpc.newBlockingStub(channel).login(LoginRequest.newBuilder().setMobile(mobile).build()).getStatus()) {
                throw new AssertionError(mobile + " is not registered");
            }
        } finally {
            channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
        }
        if (!LinphoneService.isReady()) {
            service = Robolectric.buildService(LinphoneService.class).create();
        }
        Activity verify = Robolectric.buildActivity(VerifySms.class, new Intent(RuntimeEnvironment.getApplication(), VerifySms.class)
                .putExtra("phone", mobile).putExtra("country", mobile.substring(0, 3))).setup().get();
        ((EditText) verify.findViewById(R.id.edt_verify)).setText(server.lastCode(mobile));
        verify.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(verify).peekNextStartedActivity() != null);
        shadowOf(verify).getNextStartedActivity();
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }
}
