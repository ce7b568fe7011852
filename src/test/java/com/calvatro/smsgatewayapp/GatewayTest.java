package com.calvatro.smsgatewayapp;

import android.Manifest;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Register and log in on MemberGatewayActivity, against the admin server replacement. */
public class GatewayTest extends AppTest {

    private MemberGatewayActivity gateway() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(MemberGatewayActivity.class).setup().get();
    }

    private EditText field(MemberGatewayActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    private void register(MemberGatewayActivity a, String username, String email, String fullName) {
        field(a, R.id.etUsername, username);
        field(a, R.id.etEmailAddress, email);
        field(a, R.id.etFullName, fullName);
        a.findViewById(R.id.btnRegister).performClick();
    }

    private static void waitForError(EditText field, String error) {
        waitFor(() -> field.getError() != null && error.equals(field.getError().toString()));
    }

    @Test
    public void registerCreatesAccountAndOpensHome() {
        MemberGatewayActivity a = gateway();
        assertEquals("Connecting: " + server.url(), ShadowToast.getTextOfLatestToast());
        register(a, "Bob", "bob@example.org", "Bob Brown");
        waitFor(() -> new SessionHandler(app).isLoggedIn());
        AdminServer.Account account = server.accounts.get("bob");
        assertEquals("bob@example.org", account.email);
        assertEquals(account.authKey, new Helper().getAuthKey(app));
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void registerShowsServerStatus() throws Exception {
        account("ann", "secret1");
        MemberGatewayActivity a = gateway();
        EditText username = a.findViewById(R.id.etUsername);
        EditText email = a.findViewById(R.id.etEmailAddress);
        register(a, "ann", "new@example.org", "Ann");
        waitForError(username, "Username already taken!");
        register(a, "bob", "ann@example.org", "Bob");
        waitForError(email, "Email already exists!");
        register(a, "b!", "b@example.org", "Bob");
        waitForError(username, "Username is not valid!");
        register(a, "bob", "not-an-email", "Bob");
        waitForError(email, "Email address is not valid!");
        register(a, "bob", "bob@example.org", "");
        assertEquals("Full Name cannot be empty", ((EditText) a.findViewById(R.id.etFullName)).getError().toString());
        assertEquals(1, server.accounts.size());
        failRequests();
        register(a, "bob", "bob@example.org", "Bob");
        waitForToast("java.io.IOException");
    }

    @Test
    public void loginStoresCredentialsAndOpensHome() {
        AdminServer.Account account = account("ann", "secret1");
        MemberGatewayActivity a = gateway();
        field(a, R.id.etLoginUsername, " Ann ");
        field(a, R.id.etLoginPassword, "secret1");
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> new SessionHandler(app).isLoggedIn());
        assertEquals(account.authKey, new Helper().getAuthKey(app));
        assertEquals(server.firebaseAppId, new Helper().getAppID(app));
        assertEquals("ann", app.getSharedPreferences("UserPermantentSession", 0).getString("USERNAME", ""));
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void savedCredentialsLogInAgain() {
        account("ann", "secret1");
        app.getSharedPreferences("UserPermantentSession", 0).edit()
                .putString("USERNAME", "ann").putString("PASSWORD", "secret1").commit();
        gateway();
        waitFor(() -> new SessionHandler(app).isLoggedIn());
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void loginChecksFieldsAndPassword() throws Exception {
        account("ann", "secret1");
        MemberGatewayActivity a = gateway();
        EditText username = field(a, R.id.etLoginUsername, "");
        EditText password = field(a, R.id.etLoginPassword, "");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Username cannot be empty", username.getError().toString());
        username.setText("ann");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("Password cannot be empty", password.getError().toString());
        password.setText("wrong");
        a.findViewById(R.id.btnLogin).performClick();
        waitForToast("Invalid username or password");
        assertFalse(new SessionHandler(app).isLoggedIn());
        failRequests();
        a.findViewById(R.id.btnLogin).performClick();
        waitForToast("java.io.IOException");
    }

    @Test
    public void emptyServerUrlOpensSettings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "").commit();
        gateway();
        assertEquals("Input a valid server URL", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }
}
