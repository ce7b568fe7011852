package com.calvatro.smsgatewayapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import adminserver.AdminServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the admin server replacement for each test and points server_url at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS};

    protected AdminServer server;
    protected Application app;
    private Object workingQueue;

    @Before
    public void startServer() throws Exception {
        server = new AdminServer(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (workingQueue != null) {
            queueField().set(MySingleton.getInstance(app), workingQueue);
        }
    }

    private static Field queueField() throws Exception {
        Field queue = MySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        return queue;
    }

    /** From here on the app's requests fail as a broken connection does, with an error whose message has no colon. */
    protected void failRequests() throws Exception {
        RequestQueue failing = new RequestQueue(new NoCache(), request -> {
            throw new NoConnectionError(new IOException());
        });
        failing.start();
        workingQueue = queueField().get(MySingleton.getInstance(app));
        queueField().set(MySingleton.getInstance(app), failing);
    }

    /** An account on the server, as registration makes it. */
    protected AdminServer.Account account(String username, String password) {
        AdminServer.Account a = new AdminServer.Account();
        a.username = username;
        a.email = username + "@example.org";
        a.fullName = "Full " + username;
        a.password = password;
        a.authKey = "key-" + username;
        server.accounts.put(username, a);
        return a;
    }

    /** A logged-in session for a new account, as LoginFragment stores it. */
    protected AdminServer.Account loggedIn() {
        AdminServer.Account a = account("ann", "secret1");
        new SessionHandler(app).loginUser(a.authKey, server.firebaseWebApiKey, server.firebaseAppId, a.username, a.email, a.fullName);
        return a;
    }

    /** HomeActivity started with every permission granted, once its device is registered. */
    protected HomeActivity home(final AdminServer.Account a) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> a.devices.containsKey(new DeviceTrait().getModel()));
        return activity;
    }

    /** Runs the main looper until the condition holds, while Volley works on its own threads. */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The class of the next activity started, or null. */
    protected String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
