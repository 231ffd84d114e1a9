package com.dalsano.mobile.dialer;

import android.os.Looper;

import com.dalsano.mobile.dialer.data.AppConfig;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import api.AccountServiceGrpc;
import api.LoginRequest;
import api.VerifyRequest;
import api.VerifyResponse;
import backend.BackendServer;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement before each test, points AppConfig at it, and stops it after.
 */
public class BackendRule extends ExternalResource {

    public static final Metadata.Key<String> ACCESS_TOKEN = Metadata.Key.of("access-token", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> REFRESH_TOKEN = Metadata.Key.of("refresh-token", Metadata.ASCII_STRING_MARSHALLER);

    private BackendServer server;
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
        AppConfig.serverHost = host;
        AppConfig.serverPort = port;
        AppConfig.billingBaseUrl = billingUrl;
    }

    public BackendServer server() {
        return server;
    }

    public ManagedChannel channel() {
        return ManagedChannelBuilder.forAddress("127.0.0.1", server.grpcPort()).usePlaintext().build();
    }

    /**
     * Signs a registered user in through the account service (login, the issued code, verify) and
     * stores what the verify screen stores: tokens, user id, mobile, DID number. Returns the
     * response headers of verify.
     */
    public Metadata signIn(String mobile) throws InterruptedException {
        ManagedChannel channel = channel();
        try {
            AtomicReference<Metadata> headers = new AtomicReference<>();
            AtomicReference<Metadata> trailers = new AtomicReference<>();
            AccountServiceGrpc.AccountServiceBlockingStub stub = AccountServiceGrpc.newBlockingStub(channel);
            if (!stub.login(LoginRequest.newBuilder().setMobile(mobile).build()).getStatus()) {
                throw new AssertionError(mobile + " is not registered");
            }
            VerifyResponse reply = stub.withInterceptors(MetadataUtils.newCaptureMetadataInterceptor(headers, trailers))
                    .verify(VerifyRequest.newBuilder().setMobile(mobile).setOtp(Integer.parseInt(server.lastCode(mobile))).build());
            AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
            prefs.setAccessToken(headers.get().get(ACCESS_TOKEN));
            prefs.setRefreshToken(headers.get().get(REFRESH_TOKEN));
            prefs.setUserId(reply.getUserId());
            prefs.setMobile(mobile);
            prefs.setDidNumberContact(reply.getUsername());
            return headers.get();
        } finally {
            channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
        }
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
