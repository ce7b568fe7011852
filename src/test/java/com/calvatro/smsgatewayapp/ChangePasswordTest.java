package com.calvatro.smsgatewayapp;

import android.webkit.WebView;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start screen loads the server's profile page for this account, where the password changes. */
public class ChangePasswordTest extends AppTest {

    @Test
    public void profilePageChangesPassword() throws Exception {
        AdminServer.Account a = loggedIn();
        WebView web = home(a).findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.url() + "/admin/index.php?route=people/user/profile&only_password=1&auth_key=" + a.authKey, url);

        // What the page's form posts when the user saves, as the WebView would send it.
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("password=newpass1&confirm=newpass1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        assertEquals("newpass1", a.password);
    }
}
