package com.dalsano.mobile.dialer;

import com.dalsano.mobile.dialer.api.BillingService;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.models.payment.PaymentResponse;
import com.dalsano.mobile.dialer.models.recharge.RechargeHistoryResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import api.AccountServiceGrpc;
import api.AuthServiceGrpc;
import api.LoginRequest;
import api.RefreshTokenRequest;
import api.RefreshTokenResponse;
import api.RegisterRequest;
import api.VerifyRequest;
import api.VerifyResponse;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;
import proto.NumberListReply;
import proto.NumberListRequest;
import proto.NumberServiceGrpc;
import proto.SelectNumberRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The backend replacement's rules that the sign-in, number and billing screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerRulesTest {


    @Rule
    public BackendRule backend = new BackendRule();

    private ManagedChannel channel;
    private AccountServiceGrpc.AccountServiceBlockingStub account;

    @Before
    public void connect() {
        channel = backend.channel();
        account = AccountServiceGrpc.newBlockingStub(channel);
    }

    @After
    public void disconnect() {
        channel.shutdownNow();
    }

    private VerifyResponse verify(String mobile, String code, AtomicReference<Metadata> headers) {
        return account.withInterceptors(MetadataUtils.newCaptureMetadataInterceptor(headers, new AtomicReference<>()))
                .verify(VerifyRequest.newBuilder().setMobile(mobile).setOtp(Integer.parseInt(code)).setPlatform("android").build());
    }

    /** Logs in with the issued code: the access token and the user id. */
    private String[] signIn(String mobile) {
        account.login(LoginRequest.newBuilder().setMobile(mobile).build());
        AtomicReference<Metadata> headers = new AtomicReference<>();
        VerifyResponse reply = verify(mobile, backend.server().lastCode(mobile), headers);
        assertTrue(reply.getResult().getStatus());
        return new String[]{headers.get().get(BackendRule.ACCESS_TOKEN), reply.getUserId()};
    }

    private NumberServiceGrpc.NumberServiceBlockingStub numbers(String token, String mobile) {
        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of("access_token", Metadata.ASCII_STRING_MARSHALLER), token);
        headers.put(Metadata.Key.of("mobile", Metadata.ASCII_STRING_MARSHALLER), mobile);
        return MetadataUtils.attachHeaders(NumberServiceGrpc.newBlockingStub(channel), headers);
    }

    @Test
    public void codesAreIssuedPerNumberAndVerifiedOnce() {
        assertFalse(account.login(LoginRequest.newBuilder().setMobile("237699999999").build()).getStatus());
        assertNull(backend.server().lastCode("237699999999"));

        assertTrue(account.register(RegisterRequest.newBuilder().setAppId("dalsano-dialer").setEmail("c@example.test")
                .setFirstName("Cy").setLastName("Ndi").setPhone("237680000000").build()).getStatus());
        assertFalse(account.register(RegisterRequest.newBuilder().setAppId("dalsano-dialer").setEmail("c@example.test")
                .setFirstName("Cy").setPhone("237680000000").build()).getStatus());
        String code = backend.server().lastCode("237680000000");
        assertTrue(code.matches("\\d{6}"));

        AtomicReference<Metadata> headers = new AtomicReference<>();
        String wrong = code.equals("123456") ? "654321" : "123456";
        assertFalse(verify("237670000001", code, headers).getResult().getStatus());
        assertFalse(verify("237680000000", wrong, headers).getResult().getStatus());
        VerifyResponse ok = verify("237680000000", code, headers);
        assertTrue(ok.getResult().getStatus());
        assertEquals("", ok.getUsername());
        assertEquals("sip.dalsano.test", ok.getDomain());
        assertTrue(headers.get().get(BackendRule.ACCESS_TOKEN).length() > 0);
        assertFalse(verify("237680000000", code, headers).getResult().getStatus());

        account.login(LoginRequest.newBuilder().setMobile("237670000001").build());
        assertEquals("237650000001", verify("237670000001", backend.server().lastCode("237670000001"), headers).getUsername());
    }

    @Test
    public void freeNumbersComeInPagesOfFiveAndASelectedOneLeavesThem() {
        NumberServiceGrpc.NumberServiceBlockingStub stub = numbers(signIn("237670000002")[0], "237670000002");
        List<String> all = new ArrayList<>();
        for (int page = 1; page <= 3; page++) {
            NumberListReply reply = stub.getNumbers(NumberListRequest.newBuilder().setPage(page).build());
            assertTrue(reply.getResult().getSuccess());
            assertEquals(page < 3 ? 5 : 2, reply.getNumbersCount());
            all.addAll(reply.getNumbersList());
        }
        assertEquals(12, all.stream().distinct().count());
        assertFalse(all.contains("237650000001"));
        NumberListReply past = stub.getNumbers(NumberListRequest.newBuilder().setPage(4).build());
        assertFalse(past.getResult().getSuccess());
        assertFalse(past.getResult().getMessage().isEmpty());

        assertTrue(stub.selectNumber(SelectNumberRequest.newBuilder().setNumber(all.get(0)).build()).getSuccess());
        assertEquals(1, stub.getNumbers(NumberListRequest.newBuilder().setPage(3).build()).getNumbersCount());
        assertFalse(numbers(signIn("237670000001")[0], "237670000001")
                .selectNumber(SelectNumberRequest.newBuilder().setNumber(all.get(1)).build()).getSuccess());
    }

    @Test
    public void unknownTokensAreRefusedAndRefreshRotatesThem() throws Exception {
        for (String token : new String[]{"", "not-a-token"}) {
            try {
                numbers(token, "237670000002").getNumbers(NumberListRequest.newBuilder().setPage(1).build());
                fail();
            } catch (StatusRuntimeException e) {
                assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
            }
        }
        BillingService billing = BillingServiceFactory.createService(RuntimeEnvironment.getApplication());
        assertEquals(401, billing.getRechargeRates("not-a-token", "1001").execute().code());

        account.login(LoginRequest.newBuilder().setMobile("237670000001").build());
        AtomicReference<Metadata> headers = new AtomicReference<>();
        String userId = verify("237670000001", backend.server().lastCode("237670000001"), headers).getUserId();
        String refresh = headers.get().get(BackendRule.REFRESH_TOKEN);
        AuthServiceGrpc.AuthServiceBlockingStub auth = AuthServiceGrpc.newBlockingStub(channel);
        RefreshTokenResponse fresh = auth.refreshToken(RefreshTokenRequest.newBuilder().setRefreshToken(refresh).build());
        assertNotEquals(headers.get().get(BackendRule.ACCESS_TOKEN), fresh.getAccessToken());
        assertTrue(billing.getRechargeRates(fresh.getAccessToken(), userId).execute().body().isSuccess());
        try {
            auth.refreshToken(RefreshTokenRequest.newBuilder().setRefreshToken(refresh).build());
            fail();
        } catch (StatusRuntimeException e) {
            assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
        }
    }

    @Test
    public void cardPaymentsStayUnpaidUntilATestLetsThemPass() throws Exception {
        BillingService billing = BillingServiceFactory.createService(RuntimeEnvironment.getApplication());
        PaymentResponse unpaid = billing.purchaseCredits("dalsano-dialer", "237", "237670000001", 500, "237650000001").execute().body();
        assertFalse(unpaid.isSuccess());
        assertEquals(404, billing.deleteCard("237670000001", "dalsano-dialer").execute().code());

        backend.server().setPaying(true);
        PaymentResponse paid = billing.submitPayment("tok_1", "ada@example.test", "Ada", "1 Rue", "Douala", "Douala", "00000",
                "237", true, "237670000001", "dalsano-dialer", "500", "237650000001").execute().body();
        assertTrue(paid.isSuccess());
        assertEquals("505.00", paid.getBalance());
        assertTrue(billing.deleteCard("237670000001", "dalsano-dialer").execute().body().isSuccess());

        String[] user = signIn("237670000001");
        RechargeHistoryResponse history = billing.getRechargeHistory(user[0], user[1]).execute().body();
        assertEquals(2, history.getHistory().size());
        assertEquals("False", history.getHistory().get(0).getStatus());
        assertEquals("True", history.getHistory().get(1).getStatus());
    }
}
