package com.dalsano.mobile.dialer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    /** Each setting the code writes under one name is read back under every other name it uses. */
    @Test
    public void oneSettingUnderEveryNameTheCodeUses() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

        prefs.setLaunchStatus(true); // number selection ends the login with this
        assertTrue(prefs.isLoggedIn());
        prefs.setLaunchStatus(false); // push logout
        assertFalse(prefs.isLoggedIn());

        prefs.setTransport(2);
        assertEquals(2, prefs.getTransport());
        assertEquals(2, prefs.getTransportType());

        prefs.setAccessToken("tok");
        assertEquals("tok", prefs.getToken());

        prefs.setUseOutboundProxy(true);
        prefs.setExpire(600);
        assertTrue(prefs.isOutboundProxyEnabled());
        assertEquals(600, prefs.getExpires());

        prefs.clearAll();
        assertEquals(null, prefs.getAccessToken());
    }
}
