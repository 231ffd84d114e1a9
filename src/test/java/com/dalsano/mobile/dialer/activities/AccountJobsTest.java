/*
 * End-to-end Robolectric tests of the account screens against the local backend from BackendRule:
 * sign-up with field checks, SMS code verification, choosing a DID number from paged lists, an
 * existing user logging in with a resent code, and the radio-button number form. Each test runs
 * with a LinphoneService created, and the default account of CoreManager's core is checked after
 * set-up. Each screen is opened from the intent the previous screen started. Server answers are
 * waited for with BackendRule.await, which idles the main looper until a condition holds or 10
 * seconds pass, and stored preferences are asserted directly.
 */
package com.dalsano.mobile.dialer.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.LinphoneService;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.launcher.LinphoneLauncherActivity;
import com.dalsano.mobile.dialer.activities.myaccount.MyAccount;
import com.dalsano.mobile.dialer.activities.selectlogin.SelectLogin;
import com.dalsano.mobile.dialer.activities.selectnumber.LoginActivity;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.selectNumberPage.SelectNumberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.MediaEncryption;
import org.linphone.core.ProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, log in, verify the code and choose a number, through the screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Domain and outbound proxy that the backend's SIP config is expected to supply.
     */
    private static final String DOMAIN = "sip.dalsano.test";
    private static final String PROXY = "sip:proxy.dalsano.test:5061";

    @Rule
    public BackendRule backend = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private ServiceController<LinphoneService> service;

    @Before
    public void startCore() {
        service = Robolectric.buildService(LinphoneService.class).create();
    }

    @After
    public void stopCore() {
        service.destroy();
    }

    @Test
    public void newUserSignsUpVerifiesChoosesANumberAndStaysLoggedIn() throws Exception {
        // Each step returns the intent the next screen is opened from, so the steps must run in
        // this order.
        Intent select = verifyWithoutNumber(signUp());
        chooseNumber(select);
        myAccountAndNextStart();
    }

    /** Sign-up: the config fetched at start, each missing or bad field, then the code screen. */
    private Intent signUp() throws Exception {
        // SelectLogin's sign-up button starts the sign-up screen, which is then opened from that
        // intent.
        Activity signUp = open(click(open(new Intent(app, SelectLogin.class)), R.id.btn_signup));
        // Opening sign-up fetches the SIP config; the test waits until the app id and proxy are
        // stored, then checks each stored field.
        BackendRule.await(() -> "dalsano-dialer".equals(prefs.getLinphoneConfigAppId()) && prefs.getProxy() != null);
        assertEquals(DOMAIN, prefs.getDomain());
        assertEquals(1, prefs.getTransport());
        assertEquals(1, prefs.getMediaEncryption());
        assertEquals("sip:proxy.dalsano.test:5061", prefs.getProxy());
        assertEquals(true, prefs.isProxyEnabled());
        assertEquals(3600, prefs.getProxyExpire());

        // Each step types one value and submits, and the error appears on the first field still
        // empty or invalid. For example, step 0 leaves the first name empty so its error is on
        // edt_first_name; step 1 types Chris there, so the error moves to edt_second_name.
        String[][] steps = {{"", "Please Enter First Name"}, {"Chris", "Please Enter Last Name"},
                {"Mbarga", "Please Enter Email"}, {"chris@", "Please Enter Valid Email"},
                {"chris@example.test", "Enter valid Mobile Number"}};
        int[] fields = {R.id.edt_first_name, R.id.edt_first_name, R.id.edt_second_name, R.id.edt_email, R.id.edt_email};
        int[] errors = {R.id.edt_first_name, R.id.edt_second_name, R.id.edt_email, R.id.edt_email, R.id.edt_phonenumber};
        for (int i = 0; i < steps.length; i++) {
            type(signUp, fields[i], steps[i][0]);
            signUp.findViewById(R.id.btn_login).performClick();
            assertEquals(steps[i][1], ((EditText) signUp.findViewById(errors[i])).getError().toString());
        }
        type(signUp, R.id.edt_phonenumber, "670000099");
        Intent verify = click(signUp, R.id.btn_login);
        // The nine-digit entry is sent with the 237 prefix: 670000099 becomes 237670000099.
        assertEquals("237670000099", verify.getStringExtra("phone"));
        return verify;
    }

    /** A short code and a wrong one are refused; the issued one stores the tokens. */
    private Intent verifyWithoutNumber(Intent verify) throws Exception {
        Activity verifySms = open(verify);
        // Five digits are refused before any request, so the toast is checked at once without
        // waiting.
        type(verifySms, R.id.edt_verify, "12345");
        verifySms.findViewById(R.id.btn_login).performClick();
        assertEquals("Please Enter Valid OTP", ShadowToast.getTextOfLatestToast());
        String code = backend.server().lastCode("237670000099");
        // The wrong code is whichever of two six-digit values differs from the issued one, so it
        // can never match by chance.
        type(verifySms, R.id.edt_verify, code.equals("123456") ? "654321" : "123456");
        verifySms.findViewById(R.id.btn_login).performClick();
        BackendRule.await(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code stores no access token.
        assertNull(prefs.getAccessToken());
        type(verifySms, R.id.edt_verify, code);
        Intent select = click(verifySms, R.id.btn_login);
        assertEquals(SelectNumberActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("237670000099", select.getStringExtra("mobile"));
        assertNotNull(prefs.getAccessToken());
        assertNotNull(prefs.getRefreshToken());
        return select;
    }

    private void chooseNumber(Intent select) throws Exception {
        // Pages of 5 free numbers: 237650000002.., ..07.., ..12-13, then none.
        Activity chooser = open(select);
        RecyclerView list = chooser.findViewById(R.id.recyclr_number);
        awaitRows(list, 5, "237650000002");
        // Next with nothing selected is refused with a toast.
        chooser.findViewById(R.id.btn_next).performClick();
        assertEquals("please select number", ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.btn_refrsh).performClick();
        awaitRows(list, 5, "237650000007");
        chooser.findViewById(R.id.btn_refrsh).performClick();
        // The third page holds only the last two free numbers.
        awaitRows(list, 2, "237650000012");
        chooser.findViewById(R.id.btn_refrsh).performClick();
        BackendRule.await(() -> "No more numbers available".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 of the last page is 237650000013.
        list.getChildAt(1).findViewById(R.id.linr_select_phoneNumber).performClick();
        chooser.findViewById(R.id.btn_next).performClick();
        // The number is stored while no screen has started yet; the main screen with the new
        // account appears only once the main looper runs.
        assertSetUpOnTheMainThread(chooser, "237650000013");
        assertMainWithAccount(awaitNext(chooser, 0), "237650000013");
        assertEquals(MediaEncryption.SRTP, CoreManager.getCore().getMediaEncryption());
        // The outbound proxy of the sign-up's config applies to the new, only account.
        assertServer(PROXY, PROXY);
        awaitDid(chooser, R.id.btn_next, "237650000013");
    }

    private void myAccountAndNextStart() throws Exception {
        // MyAccount shows the sign-up names and email, the prefixed mobile number, and the chosen
        // DID.
        Activity account = Robolectric.buildActivity(MyAccount.class).setup().get();
        String[] shown = {"Chris", "Mbarga", "chris@example.test", "237670000099", "237650000013"};
        int[] ids = {R.id.txt_first_name, R.id.txt_second_name, R.id.txt_email, R.id.txt_phonenumber, R.id.txt_didphonenumber};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) account.findViewById(ids[i])).getText().toString());
        }

        // The next start refreshes the tokens and opens the main screen in the launcher's place;
        // with a refresh token the server does not know, the user logs in again.
        Activity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        // Each poll advances the looper 500 ms, so work the launcher posts with a delay of up to
        // that long gets to run.
        assertEquals(LinphoneActivity.class.getName(), awaitNext(launcher, 500).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // A refresh token the server does not know makes the next start fall back to SelectLogin
        // with a toast.
        prefs.setRefreshToken("wrong");
        launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        assertEquals(SelectLogin.class.getName(), awaitNext(launcher, 0).getComponent().getClassName());
        assertEquals("Your session could not be renewed, please log in again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredUserLogsInWithANewCodeAndReachesTheMainScreen() throws Exception {
        Activity login = open(click(open(new Intent(app, SelectLogin.class)), R.id.btn_login));
        login.findViewById(R.id.btn_login).performClick();
        // An empty number is refused on the screen without any request.
        assertEquals("Enter valid phone number", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_phonenumber, "670000077");
        login.findViewById(R.id.btn_login).performClick();
        BackendRule.await(() -> "This number is not registered".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.edt_phonenumber, "670000001");
        Intent verify = click(login, R.id.btn_login);
        assertEquals("237670000001", verify.getStringExtra("phone"));

        // Resend comes back after the 60 s timer and asks the server for another code.
        Activity verifySms = open(verify);
        String first = backend.server().lastCode("237670000001");
        TextView resend = verifySms.findViewById(R.id.txtResend);
        assertFalse(resend.isEnabled());
        // Moving looper time past 60 s fires the resend timer, which re-enables the resend link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Waits until the server has issued a code different from the first one.
        BackendRule.await(() -> !first.equals(backend.server().lastCode("237670000001")));
        type(verifySms, R.id.edt_verify, backend.server().lastCode("237670000001"));
        // This user has a number: it is the account, and My account shows it.
        storeSipSettings(1, true);
        assertMainWithAccount(click(verifySms, R.id.btn_login), "237650000001");
        assertServer(PROXY, PROXY);
        assertNotNull(prefs.getRefreshToken());
        assertEquals(true, prefs.isLoggedIn());
        Activity account = Robolectric.buildActivity(MyAccount.class).setup().get();
        assertEquals("237650000001", ((TextView) account.findViewById(R.id.txt_didphonenumber)).getText().toString());

        // Without the outbound proxy the account's server is the domain on the transport's port.
        storeSipSettings(1, false);
        // signIn goes through VerifySms again, so the account is rebuilt from the newly stored
        // settings.
        backend.signIn("237670000001");
        // With transport 1 and no outbound proxy, the server is the domain on 5060 over TCP and no
        // route is set; transport 2 gives 5061 over TLS further down.
        assertServer("<sip:" + DOMAIN + ":5060;transport=tcp>", null);
    }

    @Test
    public void radioButtonFormListsPagesAndConfiguresTheChosenNumber() throws Exception {
        // Signing in first stores the tokens the form needs to ask for numbers.
        backend.signIn("237670000002");
        storeSipSettings(2, false);
        Activity form = open(new Intent(app, LoginActivity.class).putExtra("mobile", "237670000002").putExtra("password", "123456"));
        RadioButton first = form.findViewById(R.id.radio_did_1);
        BackendRule.await(() -> first.getText().toString().equals("237650000002"));
        // A full page shows all five radio buttons; the last page of two hides radio_did_3 and
        // beyond.
        assertEquals(View.VISIBLE, form.findViewById(R.id.radio_did_5).getVisibility());
        form.findViewById(R.id.btn_login).performClick();
        assertEquals("please select number", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.img_refresh).performClick();
        BackendRule.await(() -> first.getText().toString().equals("237650000007"));
        form.findViewById(R.id.img_refresh).performClick();
        BackendRule.await(() -> first.getText().toString().equals("237650000012"));
        assertEquals(View.GONE, form.findViewById(R.id.radio_did_3).getVisibility());
        form.findViewById(R.id.img_refresh).performClick();
        BackendRule.await(() -> "No more numbers available".equals(ShadowToast.getTextOfLatestToast()));

        // The second button on the last page holds 237650000013.
        form.findViewById(R.id.radio_did_2).performClick();
        form.findViewById(R.id.btn_login).performClick();
        assertSetUpOnTheMainThread(form, "237650000013");
        assertMainWithAccount(awaitNext(form, 0), "237650000013");
        assertServer("<sip:" + DOMAIN + ":5061;transport=tls>", null);
        awaitDid(form, R.id.btn_login, "237650000013");
    }

    private void assertMainWithAccount(Intent main, String user) {
        assertEquals(LinphoneActivity.class.getName(), main.getComponent().getClassName());
        ProxyConfig account = CoreManager.getCore().getDefaultProxyConfig();
        // The identity carries the number both as the quoted display name and as the user part.
        assertEquals("\"" + user + "\" <sip:" + user + "@" + DOMAIN + ">", account.getIdentityAddress().asString());
    }

    /** The SIP settings as the sign-up's config fetch stores them, with this transport and outbound proxy choice. */
    private void storeSipSettings(int transport, boolean outboundProxy) {
        // Transport and proxy choice vary per test; the proxy value itself is always PROXY.
        prefs.setTransport(transport);
        prefs.setUseOutboundProxy(outboundProxy);
        prefs.setProxy(PROXY);
    }

    private static void assertServer(String server, String route) {
        ProxyConfig account = CoreManager.getCore().getDefaultProxyConfig();
        assertEquals(server, account.getServerAddr());
        // The route is null when the outbound proxy is not used.
        assertEquals(route, account.getRoute());
    }

    /**
     * The task stores the DID number once it has handed the account set-up to the main thread: till
     * the main thread runs, no account is set up and no screen opened.
     */
    private void assertSetUpOnTheMainThread(Activity screen, String number) throws InterruptedException {
        // Polls real time for up to 10 s (500 x 20 ms) without idling the main looper, so work
        // posted to the main thread stays queued. No activity may have started yet.
        for (int i = 0; i < 500 && !number.equals(prefs.getDidNumberContact()); i++) {
            Thread.sleep(20);
        }
        assertEquals(number, prefs.getDidNumberContact());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /** The task stores the logged-in state after it opened the main screen, then enables the button. */
    private void awaitDid(Activity screen, int button, String number) throws InterruptedException {
        // All three conditions must hold together: the DID is stored, the user is logged in, and
        // the button is enabled again.
        BackendRule.await(() -> number.equals(prefs.getDidNumberContact()) && prefs.isLoggedIn() && screen.findViewById(button).isEnabled());
    }

    /** Waits until the list shows count numbers, the first one given (the list is laid out by hand). */
    private static void awaitRows(RecyclerView list, int count, String first) throws InterruptedException {
        // Both the item count and the first row's text must match. The layout call binds the rows
        // so that getChildAt(0) exists.
        BackendRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && first.equals(((TextView) layout(list).getChildAt(0).findViewById(R.id.tv_select_phoneNumber)).getText().toString()));
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static Intent click(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        // A delay of 0 only runs tasks already due on the main looper.
        return awaitNext(screen, 0);
    }

    private static Intent awaitNext(Activity screen, long delayMillis) throws InterruptedException {
        BackendRule.await(() -> {
            // This idle runs inside await's own loop, so each poll advances looper time by
            // delayMillis and the delays add up across polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMillis));
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        // Taking the intent consumes it, so a later wait on the same screen sees only newer
        // starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must name an explicit
        // component.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
