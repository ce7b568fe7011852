package com.calvatro.smsgatewayapp;

import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void registersDeviceWithTokenAndShowsHeader() {
        AdminServer.Account a = loggedIn();
        HomeActivity activity = home(a);
        String model = new DeviceTrait().getModel();
        AdminServer.Device device = a.devices.get(model);
        assertTrue(device.token.startsWith(server.firebaseAppId + ":"));
        assertEquals(Build.MANUFACTURER + " " + model, device.name);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(a.email, ((TextView) nav.getHeaderView(0).findViewById(R.id.header_username)).getText().toString());
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void waitsForPermissionsThenStarts() {
        AdminServer.Account a = loggedIn();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        int[] denied = {0, 0, 0, 0, 0, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Need permission"));

        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[6]);
        waitFor(() -> a.devices.containsKey(new DeviceTrait().getModel()));
    }

    @Test
    public void invalidFirebaseCredentialsLogOut() {
        new SessionHandler(app).loginUser("k", "", "", "ann", "ann@example.org", "Ann");
        shadowOf(app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(HomeActivity.class).create();
        assertEquals("Invalid Login credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionHandler(app).isLoggedIn());
        assertEquals(MemberGatewayActivity.class.getName(), nextStarted());
    }

    @Test
    public void newTokenReachesServer() {
        AdminServer.Account a = loggedIn();
        home(a);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        waitFor(() -> "token-2".equals(a.devices.get(new DeviceTrait().getModel()).token));
    }

    @Test
    public void serverUrlChangeIsChecked() throws Exception {
        AdminServer.Account a = loggedIn();
        home(a);
        AdminServer other = new AdminServer(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", other.url()).commit();
            waitForToast("Invalid Server URL");
            other.accounts.put(a.username, a);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
            waitForToast("Server URL is OK!");
        } finally {
            other.stop();
        }
    }

    /** Device registration, token update and URL check each show an error without a colon whole. */
    @Test
    public void errorsWithoutColonAreShown() throws Exception {
        loggedIn();
        failRequests();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitForToast("java.io.IOException");
        ShadowToast.reset();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        waitForToast("java.io.IOException");
        ShadowToast.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url() + "/").commit();
        waitForToast("java.io.IOException");
    }

    @Test
    public void wavingPushIsAnswered() {
        AdminServer.Account a = loggedIn();
        home(a);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "WAVE")));
        waitForToast("Waving....");
        a.devices.clear();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "WAVE")));
        waitForToast("Breathing Stopped.");
    }
}
