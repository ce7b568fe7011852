/*
 * Keeps the signed-in user's credentials and profile in private shared preferences, with a
 * seven-day expiry stamped at login. loginUser writes every field and the expiry in one commit,
 * isLoggedIn compares the stored expiry with the current time, and getUserDetails rebuilds a User
 * only while that check passes. Two stores are held: the session store, which both logout methods
 * clear, and a second store that only logoutUser clears.
 */
package com.calvatro.smsgatewayapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SessionHandler {
    private static final String PREF_NAME = "UserSession";
    private static final String KEY_AUTH_KEY = "auth_key";
    private static final String KEY_EMPTY = "";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAILADDRESS = "email_address";
    private static final String KEY_DEVICEMODEL = "device_model";
    private static final String KEY_FIREBASE_WEB_API = "firebase_web_api_key";
    private static final String KEY_FIREBASE_APP_ID = "firebase_app_id";
    private static final String KEY_EXPIRES = "expires";
    private DeviceTrait device;
    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Second preferences file; nothing in this class writes to it, and only logoutUser empties it.
     */
    private SharedPreferences permanentPreferences;
    private SharedPreferences.Editor permanentEditor;

    public SessionHandler(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();

        permanentPreferences = mContext.getSharedPreferences("UserPermantentSession", Context.MODE_PRIVATE);
        permanentEditor = permanentPreferences.edit();
    }

    public void loginUser(String auth_key, String firebase_web_api_key, String firebase_app_id, String username, String email_address, String full_name) {
        mEditor.putString(KEY_DEVICEMODEL, new DeviceTrait().getModel());
        mEditor.putString(KEY_AUTH_KEY, auth_key);
        mEditor.putString(KEY_FIREBASE_WEB_API, firebase_web_api_key);
        mEditor.putString(KEY_FIREBASE_APP_ID, firebase_app_id);
        mEditor.putString(KEY_USERNAME, username);
        mEditor.putString(KEY_EMAILADDRESS, email_address);
        mEditor.putString(KEY_FULL_NAME, full_name);
        // The expiry is now plus 604,800,000 ms (7 × 24 × 60 × 60 × 1000), which still fits in an
        // int, so the product does not overflow before it is added to the long time.
        long end = new Date().getTime() + (7 * 24 * 60 * 60 * 1000);
        mEditor.putLong(KEY_EXPIRES, end);
        // commit writes synchronously, so a following isLoggedIn sees the new session at once.
        mEditor.commit();
    }

    public boolean isLoggedIn() {
        Date currentDate = new Date();
        // A missing expiry reads as 0, which is what a never-used or cleared store gives, so that
        // case counts as logged out.
        long millis = mPreferences.getLong(KEY_EXPIRES, 0);
        if (millis == 0) {
            return false;
        }
        Date expiryDate = new Date(millis);
        // The check is strictly before, so at the exact expiry millisecond the session is already
        // over.
        return currentDate.before(expiryDate);
    }

    public User getUserDetails() {
        // An expired or absent session yields null, so callers must check for it; fields missing
        // from a live session fall back to the empty string.
        if (!isLoggedIn()) {
            return null;
        }
        User user = new User();
        user.setDeviceModel(mPreferences.getString(KEY_DEVICEMODEL, KEY_EMPTY));
        user.setAuthKey(mPreferences.getString(KEY_AUTH_KEY, KEY_EMPTY));
        user.setWebApiKey(mPreferences.getString(KEY_FIREBASE_WEB_API, KEY_EMPTY));
        user.setAppID(mPreferences.getString(KEY_FIREBASE_APP_ID, KEY_EMPTY));
        user.setUsername(mPreferences.getString(KEY_USERNAME, KEY_EMPTY));
        user.setEmailAddress(mPreferences.getString(KEY_EMAILADDRESS, KEY_EMPTY));
        user.setFullName(mPreferences.getString(KEY_FULL_NAME, KEY_EMPTY));
        user.setSessionExpiryDate(new Date(mPreferences.getLong(KEY_EXPIRES, 0)));
        return user;
    }

    public void logoutUserTemp() {
        // Clears only the session store; the second store survives, unlike in logoutUser.
        mEditor.clear();
        mEditor.commit();
    }

    public void logoutUser() {
        permanentEditor.clear();
        permanentEditor.commit();

        mEditor.clear();
        mEditor.commit();
    }

}
