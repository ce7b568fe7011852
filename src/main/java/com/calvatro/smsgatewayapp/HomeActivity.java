/*
 * Runs the drawer-based home screen of an SMS gateway and sends text messages on the device,
 * reporting each message's outcome back to a server. onCreate builds the helper objects, publishes
 * this activity through Delegate.theHomeActivity and hands it to the Firebase helper. initialize
 * wires the drawer, a server-URL preference listener, Firebase start and a background service;
 * onRequestPermissionsResult calls it once every requested permission is granted. sendSMS stores
 * each message with its chunk count in an SmsHelper store, registers per-message receivers for
 * sent and delivered reports, and sends through SmsManager; the receivers count reports and post
 * the settled status through sendDeliveryFeedback. Logout unregisters the device through
 * DeviceTrait before the session is cleared.
 */
package com.calvatro.smsgatewayapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";
    private static final String DeviceName = Build.DEVICE;
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Replaced by a fresh SessionHandler when logout is chosen, so the callback passed to
     * sendDeviceInfo logs out through that newer instance.
     */
    private SessionHandler session;
    /**
     * Only displayLoader assigns this dialog.
     */
    private ProgressDialog pDialog;
    private User user;
    /**
     * sendSMS declares its own local SmsHelper with the same name, and its receivers capture that
     * local store rather than this field.
     */
    private SmsHelper smsDb;
    private PermissionTrait thePermission;
    private Helper theHelper;
    private SmsTrait theSms;
    private FirebaseTrait theFirebase;
    private DeviceTrait theDevice;
    private SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be garbage collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener spChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Drops any existing FirebaseApp instances so that the init call below starts Firebase
        // from an empty state.
        FirebaseApp.clearInstancesForTest();
        session = new SessionHandler(getApplicationContext());
        // Read once here; initialize later shows this user's email in the drawer header.
        user = session.getUserDetails();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        thePermission = new PermissionTrait();
        theHelper = new Helper();
        theSms = new SmsTrait();
        theFirebase = new FirebaseTrait();
        theDevice = new DeviceTrait();

        // Stores this instance in a static field of Delegate, so code outside the activity can
        // reach its public methods such as initialize and sendSMS.
        Delegate.theHomeActivity = this;

        // Runs after every helper field is set, so anything it triggers on this activity finds
        // them ready.
        theFirebase.init(HomeActivity.this);

    }

    public void initialize() {
        // An empty root URL opens the settings screen but does not return, so the rest of
        // initialize still runs.
        if (theHelper.getServerRootUrl(getApplicationContext()).isEmpty()) {
            Toast.makeText(getApplicationContext(), "Server URL is not valid!", Toast.LENGTH_LONG).show();
            Intent setting = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(setting);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView deviceName = headerView.findViewById(R.id.header_device);
        // Uses a fresh DeviceTrait for the model rather than the theDevice field created in
        // onCreate.
        deviceName.setText(Build.MANUFACTURER + " " + new DeviceTrait().getModel());
        TextView userName = headerView.findViewById(R.id.header_username);
        userName.setText(user.getEmailAddress());
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_statistics, R.id.nav_devices, R.id.nav_send_sms, R.id.nav_history, R.id.nav_profile,
                R.id.nav_change_password, R.id.nav_my_website)
                .setDrawerLayout(drawer)
                .build();
        // Needs the layout set by setContentView in onCreate, so initialize must only run after
        // onCreate.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the "server_url" key is handled; changes to every other preference are
                // ignored.
                if (key.equals("server_url")) {
                    // Reads through the preferences field, the same default instance the listener
                    // is registered on, so it matches the sharedPreferences argument.
                    String serverUrl = preferences.getString("server_url", null);
                    JSONObject json = new JSONObject();
                    JSONObject object = new JSONObject();
                    try {
                        // If the stored URL is missing, the value is null and org.json's put
                        // removes the key, so the payload becomes {"data":{}} instead of carrying
                        // a null ServerURL.
                        object.put("ServerURL", serverUrl);
                        json.put("data", object);
                    } catch (JSONException ex) {
                        Log.e(TAG, "onCreate: " + ex.getMessage());
                    }
                    theHelper.checkServerRootURL(getApplicationContext(), json);
                    // The session is checked right after the URL check is handed off; a session
                    // that is not logged in leads to the member screen.
                    boolean isLogin = session.isLoggedIn();
                    if (!isLogin) {
                        Intent intent = new Intent(getApplicationContext(), MemberGatewayActivity.class);
                        startActivity(intent);
                        // finish removes this activity from the back stack, so Back from the
                        // member screen does not return to a home screen without a session.
                        finish();
                    }
                }
            }
        };
        // Each call to initialize creates and registers a new listener and stores it in spChanged.
        preferences.registerOnSharedPreferenceChangeListener(spChanged);

        theFirebase.start(HomeActivity.this);

        // getBaseContext starts OnClearFromRecentService as the last step, after navigation and
        // Firebase are set up.
        startService(new Intent(getBaseContext(),OnClearFromRecentService.class));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only PermissionTrait.RequestPermissionCode is handled; results for any other request
        // code are ignored here.
        switch (requestCode) {
            case PermissionTrait.RequestPermissionCode: {
                // If result array is empty then all permissions are denied
                if (grantResults.length > 0) {
                    // Indexes 0 to 5 are read in the order PermissionTrait requests the
                    // permissions, so that request order and this mapping must change together.
                    boolean readContacts = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeContacts = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean readPhoneState = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean callPhone = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean sendSms = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean receiveSms = grantResults[5] == PackageManager.PERMISSION_GRANTED;

                    // If any one of the six is denied, a toast explains where to grant them and
                    // initialize is not called, leaving the drawer unconfigured.
                    if (!(readContacts && writeContacts && readPhoneState && callPhone && sendSms && receiveSms)) {
                        Toast.makeText(getApplicationContext(), "Need permission: Go Settings > Apps > Mobile SMS Gateway > Permissions > Radio on for: Contacts, Phone, SMS", Toast.LENGTH_LONG).show();
                    } else {
                        initialize();
                    }
                }
            }
            // The break sits outside the case block but still ends the switch after the permission
            // case.
            break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            // Opens SettingsActivity, where the server URL whose change the initialize listener
            // reacts to is edited.
            case R.id.action_settings:
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_logout:
                Toast.makeText(getApplicationContext(), "Logging Out", Toast.LENGTH_LONG).show();
                try {
                    session = new SessionHandler(getApplicationContext());
                    JSONObject json = new JSONObject();
                    JSONObject object = new JSONObject();
                    // Builds {"data":{"deviceModel":model}}, naming the device the server should
                    // unregister.
                    object.put("deviceModel", new DeviceTrait().getModel());
                    json.put("data", object);
                    FirebaseApp.clearInstancesForTest();

                    // The appended "&auth_key=" parameter expects the unregister URL to already
                    // carry a query string. Logout and the move to the member screen are passed as
                    // the callback, so they happen only when DeviceTrait runs it, not right away.
                    sendDeviceInfo(json, theHelper.getDeviceUnRegisterUrl(getApplicationContext()) + "&auth_key=" + theHelper.getAuthKey(getApplicationContext()), new Runnable() {
                        @Override
                        public void run() {
                            // Firebase instances are cleared again inside the callback, right
                            // before the session is dropped.
                            FirebaseApp.clearInstancesForTest();
                            session.logoutUser();
                            Intent intent = new Intent(getApplicationContext(), MemberGatewayActivity.class);
                            startActivity(intent);
                        }
                    });
                } catch (JSONException ex) {
                    Log.e(TAG, "onCreate: " + ex.getMessage());
                }
                // Returns true even after a JSONException, marking the item as handled without
                // sending anything.
                return true;
            default:
                // Other items, including the drawer toggle, fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawer, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Tries the navigation controller first so top-level destinations open the drawer; super
        // only handles the case it declines.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * An empty text falls back to the login message; a null text throws NullPointerException at
     * isEmpty.
     */
    private void displayLoader(String text) {
        pDialog = new ProgressDialog(getApplicationContext());
        if (text.isEmpty()) {
            pDialog.setMessage("Logging In, Please wait...");
        } else {
            pDialog.setMessage(text);
        }
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the dialog with Back; code must dismiss it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void sendDeviceInfo(final JSONObject json, final String url, final Runnable callback) {
        // Passes the application context so the request does not hold onto this activity; the
        // callback runs whenever DeviceTrait decides.
        theDevice.sendDeviceInfo(getApplicationContext(), json, url, callback);
    }


    /**
     * A sim of "99" selects the default SmsManager; any other value must parse as an integer. An
     * encode_type of 0 uses the 160-character single-message limit, and any other value uses the
     * 70-character limit.
     */
    public void sendSMS(final String sim, final String mobile, final String smsMessage, final int messageId, final int encode_type) {
        final Context context = this.getApplicationContext();
        final SmsHelper smsDb = new SmsHelper(context);
        // Actions are unique per message: messageId 42 gives "SMS_SENT42" and "SMS_DELIVERED42",
        // so each receiver only hears reports for its own message.
        String SENT = "SMS_SENT" + messageId;
        final Intent intentSent = new Intent(SENT);
        // The id also travels as an extra, because each receiver reads it from the broadcast
        // intent rather than from the enclosing parameter.
        intentSent.putExtra("MessageID", messageId);
        // Request code 0 is shared, but PendingIntents are matched by their intent's action, so
        // the distinct action per message keeps them separate.
        final PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, intentSent, 0);
        // When the SMS has been sent
        final BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                String sMessageStatus = null;
                // Both counters start at 0; when the store returns an Sms whose id is 0, they stay
                // 0 and the equality checks below are already true.
                int sentCounter = 0;
                int chunkCounter = 0;
                int messageId = intent.getIntExtra("MessageID", 0);
                // A missing extra reads as 0 and skips all processing.
                if (messageId > 0) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // The counter is incremented before the record is read back, so the
                            // read includes this report. For example, with 3 chunks the third OK
                            // report gives sentCounter 3 equal to totalChunk 3, settling the
                            // status as "Sent".
                            smsDb.counterIncrement("Sent", messageId);
                            Sms sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                            }
                            Log.i(TAG, "MessageID: " + messageId);
                            Log.i(TAG, "sentCounter: " + sentCounter);
                            Log.i(TAG, "chunkCounter: " + chunkCounter);
                            if (sentCounter == chunkCounter) {
                                sMessageStatus = "Sent";
                                Log.i(TAG, "SMS Status: Send");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            // Failure reports also increment the "Sent" counter, so failed chunks
                            // still count toward the total. The settled status comes from the
                            // result of whichever report brings the count up to the chunk total.
                            smsDb.counterIncrement("Sent", messageId);
                            sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                            }
                            if (sentCounter == chunkCounter) {
                                // A failed send deletes the record at once, while an OK send keeps
                                // it so the delivery receiver can still count reports against it.
                                smsDb.deleteSms(messageId);
                                sMessageStatus = "Failed";
                                Log.e(TAG, "SMS Status: Failed : RESULT_ERROR_GENERIC_FAILURE");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            smsDb.counterIncrement("Sent", messageId);
                            sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                            }
                            if (sentCounter == chunkCounter) {
                                smsDb.deleteSms(messageId);
                                sMessageStatus = "Failed";
                                Log.e(TAG, "SMS Status: Failed : RESULT_ERROR_NO_SERVICE");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            smsDb.counterIncrement("Sent", messageId);
                            sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                            }
                            if (sentCounter == chunkCounter) {
                                smsDb.deleteSms(messageId);
                                sMessageStatus = "Failed";
                                Log.e(TAG, "SMS Status: Failed : RESULT_ERROR_NULL_PDU");
                            }
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            smsDb.counterIncrement("Sent", messageId);
                            sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                            }
                            if (sentCounter == chunkCounter) {
                                smsDb.deleteSms(messageId);
                                sMessageStatus = "Failed";
                                Log.e(TAG, "SMS Status: Failed : RESULT_ERROR_RADIO_OFF");
                            }
                            break;
                    }
                    // Once the status is settled, no more reports come for this message.
                    if (sMessageStatus != null) {
                        // The receiver was registered on this activity, so the activity's
                        // unregisterReceiver removes it.
                        unregisterReceiver(this);
                    }
                    // Send For Update SMS Status To Server
                    if (sentCounter == chunkCounter) {
                        try {
                            JSONObject json = new JSONObject();
                            JSONObject object = new JSONObject();
                            object.put("id", messageId);
                            object.put("status", sMessageStatus);
                            object.put("auth_key", theHelper.getAuthKey(context));
                            json.put("data", object);
                            sendDeliveryFeedback(context, json);
                        } catch (JSONException ex) {
                            Log.e(TAG, "onCreate: " + ex.getMessage());
                        }
                    }
                }
            }
        };


        String DELIVERED = "SMS_DELIVERED" + messageId;
        final Intent intentDelivered = new Intent(DELIVERED);
        intentDelivered.putExtra("MessageID", messageId);
        final PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, intentDelivered, 0);
        // When the SMS has been delivered
        final BroadcastReceiver deliveredBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                String sMessageStatus = null;
                // Unlike the sent receiver, any non-zero id passes, including negative ones.
                int messageId = intent.getIntExtra("MessageID", 0);
                int chunkCounter = 0;
                int sentCounter = 0;
                int deliveredCounter = 0;
                if (messageId != 0) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // Settles only when sent, delivered and chunk counts are equal. For
                            // example, with 2 chunks both sent, the second OK delivery gives 2, 2
                            // and 2, so the status becomes "Delivered" and the record is deleted.
                            smsDb.counterIncrement("Delivered", messageId);
                            Sms sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                                deliveredCounter = sms.getDeliveredCounter();
                            }
                            Log.i(TAG, "deliveredCounter: " + deliveredCounter);
                            if (sentCounter == deliveredCounter && deliveredCounter == chunkCounter) {
                                sMessageStatus = "Delivered";
                                smsDb.deleteSms(messageId);
                                Log.i(TAG, "SMS Status: Delivered");
                            }
                            break;
                        // A canceled delivery report counts toward the delivered total the same
                        // way, but settles the status as "Failed".
                        case Activity.RESULT_CANCELED:
                            smsDb.counterIncrement("Delivered", messageId);
                            sms = smsDb.getSmsByMessageId(messageId);
                            if (sms.getMessageId() != 0) {
                                chunkCounter = sms.getTotalChunk();
                                sentCounter = sms.getSentCounter();
                                deliveredCounter = sms.getDeliveredCounter();
                            }
                            if (sentCounter == deliveredCounter && deliveredCounter == chunkCounter) {
                                sMessageStatus = "Failed";
                                smsDb.deleteSms(messageId);
                                Log.e(TAG, "SMS Status: Delivery Failed");
                            }
                            break;
                    }
                    // Once the status is settled, no more reports come for this message.
                    if (sMessageStatus != null) {
                        unregisterReceiver(this);
                    }
                    // Send For Update SMS Status To Server
                    if (sentCounter == chunkCounter) {
                        try {
                            JSONObject json = new JSONObject();
                            JSONObject object = new JSONObject();
                            object.put("id", messageId);
                            object.put("status", sMessageStatus);
                            object.put("auth_key", theHelper.getAuthKey(context));
                            json.put("data", object);
                            sendDeliveryFeedback(context, json);
                        } catch (JSONException ex) {
                            Log.e(TAG, "onCreate: " + ex.getMessage());
                        }
                    }
                }
            }
        };

        // Both receivers are registered before any send, so no early report can arrive unheard.
        registerReceiver(sentBroadcastReceiver, new IntentFilter(SENT));
        registerReceiver(deliveredBroadcastReceiver, new IntentFilter(DELIVERED));

        // Stays null when permission is missing or no subscription matches.
        SmsManager smsManager = null;

        if (thePermission.checkPermission(context)) {
            if (!sim.equals("99")) {

                SubscriptionManager localSubscriptionManager =
                        SubscriptionManager.from(context);
                List<SubscriptionInfo> subscriptionInfoList =
                        localSubscriptionManager.getActiveSubscriptionInfoList();

                // Pick the subscription whose id matches the requested SIM slot
                for (int i = 0; i < subscriptionInfoList.size(); i++) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                    int subscriptionId = subscriptionInfo.getSubscriptionId();
                    if (subscriptionId == Integer.parseInt(sim) - 1) {
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                        break;
                    }

                }
            } else {
                smsManager = SmsManager.getDefault();
            }
        } else {
            // Starts the permission request without returning; the send steps below still run with
            // whatever smsManager holds.
            thePermission.requestPermission(HomeActivity.this);
        }
        // 160 is the single-message limit for the default 7-bit alphabet; longer text goes out in
        // several parts.
        if (encode_type == 0) {
            if (smsMessage.length() > 160) {
                // divideMessage decides the parts, and their count becomes the chunk total that
                // the receivers compare against.
                ArrayList<String> parts = smsManager.divideMessage(smsMessage);
                // SMS Message Multiple Chunk
                try {
                    int chunkCount = parts.size();
                    ArrayList<PendingIntent> sentIntents = new ArrayList<>(), deliverIntents = new ArrayList<>();

                    // Every chunk gets the same PendingIntent, so each part's report reaches the
                    // same receiver and bumps the same counter.
                    for (int i = 0; i < chunkCount; i++) {
                        sentIntents.add(i, sentIntent);
                        deliverIntents.add(i, deliveredIntent);
                    }
                    // The record with its chunk total is stored before sending, so the first
                    // report finds it.
                    smsDb.addSms(new Sms(messageId, mobile, chunkCount, 0, 0, 0));
                    smsManager.sendMultipartTextMessage(mobile, null, parts, sentIntents, deliverIntents);

                } catch (Exception ex) {
                    // Any exception during sending only shows a short toast; the stored record and
                    // registered receivers are left in place.
                    Toast.makeText(context, "SMS sending failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    // A single-part message records a chunk total of 1, so one report settles it.
                    smsDb.addSms(new Sms(messageId, mobile, 1, 0, 0, 0));
                    smsManager.sendTextMessage(mobile, null, smsMessage, sentIntent, deliveredIntent);
                } catch (Exception ex) {
                    Toast.makeText(context, "SMS sending failed", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            String sms = null;
            try {
                // Encoding to UTF-16 bytes and decoding them again gives a string with the same
                // text; UTF-16 is a charset every Java platform supports, so the catch branch does
                // not run in practice.
                sms = new String(smsMessage.getBytes("UTF-16"), "UTF-16");
            } catch (UnsupportedEncodingException ex) {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // 70 is the single-message limit for UCS-2 text; the original smsMessage, not the
            // round-tripped copy, is divided.
            if (sms.length() > 70) {
                ArrayList<String> parts = smsManager.divideMessage(smsMessage);
                // SMS Message Multiple Chunk
                try {
                    int chunkCount = parts.size();
                    ArrayList<PendingIntent> sentIntents = new ArrayList<>(), deliverIntents = new ArrayList<>();

                    for (int i = 0; i < chunkCount; i++) {
                        sentIntents.add(i, sentIntent);
                        deliverIntents.add(i, deliveredIntent);
                    }
                    smsDb.addSms(new Sms(messageId, mobile, chunkCount, 0, 0, 0));
                    smsManager.sendMultipartTextMessage(mobile, null, parts, sentIntents, deliverIntents);

                } catch (Exception ex) {
                    Toast.makeText(context, "SMS sending failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    smsDb.addSms(new Sms(messageId, mobile, 1, 0, 0, 0));
                    // A short message is sent as the round-tripped copy.
                    smsManager.sendTextMessage(mobile, null, sms, sentIntent, deliveredIntent);
                } catch (Exception ex) {
                    Toast.makeText(context, "SMS sending failed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void sendDeliveryFeedback(final Context context, final JSONObject json) {
        // URL is root plus the feedback path plus "&auth_key=" and the key, and the JSON goes as
        // the body, so Volley sends it as a POST. A success response is only logged.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(theHelper.getServerRootUrl(context) + theHelper.getDeliveryFeedbackUrl(context) + "&auth_key=" + theHelper.getAuthKey(context), json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "onResponse: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = error.getMessage();
                // A null message means no response was received, so the toast points at the
                // connection.
                if (message == null) {
                    String text = "No response from server. Check for your internet connection.";
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                } else {
                    // Shows the text after the first colon: an error message "Type: detail"
                    // becomes " detail", while a message without a colon is shown whole.
                    String[] split = message.split(":", 2);
                    Toast.makeText(context, split.length > 1 ? split[1] : message, Toast.LENGTH_LONG).show();
                    Log.i(TAG, "onErrorResponse: Didn't work");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Every request sends the server key as the Authorization header and the helper's
                // content type.
                params.put("Authorization", theHelper.getServerKey());
                params.put("Content-Type", theHelper.getContentType());
                return params;
            }
        };
        // Queued on the shared MySingleton queue and run asynchronously, so the broadcast receiver
        // returns before any response.
        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    public void sendWavingFeedback() {
        try {
            JSONObject json = new JSONObject();
            JSONObject object = new JSONObject();
            // Builds {"data":{"status":"Alive","auth_key":key,"deviceModel":model}}, also sending
            // the key in the URL query.
            object.put("status", "Alive");
            object.put("auth_key", theHelper.getAuthKey(getApplicationContext()));
            object.put("deviceModel", new DeviceTrait().getModel());
            json.put("data", object);
            final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(theHelper.getServerRootUrl(getApplicationContext()) + theHelper.getWavingUrl(getApplicationContext()) + "&auth_key=" + theHelper.getAuthKey(getApplicationContext()), json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A status containing "Success" vibrates for 500 ms and toasts
                                // "Waving....". Any other status, or a response without a status
                                // key (a JSONException), toasts "Breathing Stopped."
                                if (response.getString("status").contains("Success")) {

                                    // VibrationEffect exists from API 26; older devices use the
                                    // plain millisecond vibrate call.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                    } else {
                                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                                    }

                                    Toast.makeText(getApplicationContext(), "Waving....", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Breathing Stopped.", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException ex) {
                                Toast.makeText(getApplicationContext(), "Breathing Stopped.", Toast.LENGTH_LONG).show();
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String message = error.getMessage();
                            if (message == null) {
                                String text = "No response from server. Check for your internet connection.";
                                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                            } else {
                                String[] split = message.split(":", 2);
                                // Shows the part of the error message after its first colon.
                                Toast.makeText(getApplicationContext(), split[1], Toast.LENGTH_LONG).show();
                                Log.i(TAG, "onErrorResponse: Didn't work");
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", theHelper.getServerKey());
                    params.put("Content-Type", theHelper.getContentType());
                    return params;
                }
            };
            // Uses the same shared queue as the delivery feedback, so the ping is sent
            // asynchronously.
            MySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException ex) {
            Log.e(TAG, "onCreate: " + ex.getMessage());
        }
    }

}
