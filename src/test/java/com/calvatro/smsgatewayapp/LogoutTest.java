package com.calvatro.smsgatewayapp;

import androidx.navigation.Navigation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Each way out unregisters the device, clears the session and returns to the gateway. */
public class LogoutTest extends AppTest {
    private AdminServer.Account account;
    private HomeActivity activity;

    @Before
    public void startHome() {
        account = loggedIn();
        activity = home(account);
        // Drops what starting home started, so that only what the logout starts is checked.
        while (nextStarted() != null) {
        }
    }

    private void assertLoggedOut() {
        waitFor(() -> !new SessionHandler(app).isLoggedIn());
        assertFalse(account.devices.containsKey(new DeviceTrait().getModel()));
        assertEquals(MemberGatewayActivity.class.getName(), nextStarted());
    }

    @Test
    public void logoutMenuItem() {
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertLoggedOut();
    }

    @Test
    public void logoutScreen() {
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.nav_logout);
        assertLoggedOut();
    }

    @Test
    public void taskRemoved() {
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        assertLoggedOut();
    }
}
