package com.calvatro.smsgatewayapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the Firebase app named "secondary" and registers this device's token, model and SIMs
 * with the server.
 */
public class FirebaseTrait {

    private PermissionTrait thePermission = new PermissionTrait();
    private Helper theHelper = new Helper();
    private DeviceTrait theDevice = new DeviceTrait();
    private User user;
    private SessionHandler session;

    /**
     * Counts failed init attempts on this instance; it is never reset here.
     */
    int counter = 0;

    public FirebaseTrait() {
    }

    /**
     * Delegate.theHomeActivity must be set before this runs, since both the permission path and
     * the failure paths use it. The app ID and web API key come from the stored session.
     */
    public void init(Activity activity){

        Context context = activity.getApplicationContext();

        session = new SessionHandler(context);

        FirebaseOptions options;
        try{
            options = new FirebaseOptions.Builder()
                    .setApplicationId(theHelper.getAppID(context))
                    .setApiKey(theHelper.getWebApiKey(context))
                    .build();

            // start() looks the app up by this name, so it only works after this call succeeds.
            // Registering a second app under the same name throws IllegalStateException.
            FirebaseApp.initializeApp(activity, options, "secondary");

            // With permission granted the home activity continues; otherwise permission is
            // requested and nothing else starts here.
            if (thePermission.checkPermission(context)){
                Delegate.theHomeActivity.initialize();
            }else{
                thePermission.requestPermission(activity);
            }
        }catch (IllegalStateException e){
            Toast.makeText(context, "Invalid Firebase credentials",Toast.LENGTH_LONG).show();
            counter++;
            if (counter < 3){
                init(activity);
            }

            // Drops the registered Firebase apps so a later login can register "secondary" again.
            FirebaseApp.clearInstancesForTest();

            // Ends the session and returns to the login gateway. Finishing the home activity keeps
            // Back from returning to it.
            session.logoutUser();
            Intent gatewayIntent = new Intent(context, MemberGatewayActivity.class);
            Delegate.theHomeActivity.startActivity(gatewayIntent);
            Delegate.theHomeActivity.finish();
        }catch (Throwable e){
            Toast.makeText(context, "Invalid Login credentials",Toast.LENGTH_LONG).show();
            counter++;
            if (counter < 3){
                init(activity);
            }

            FirebaseApp.clearInstancesForTest();

            session.logoutUser();
            Intent gatewayIntent = new Intent(context, MemberGatewayActivity.class);
            Delegate.theHomeActivity.startActivity(gatewayIntent);
            Delegate.theHomeActivity.finish();
        }

    }

    /**
     * Fetches the instance token from the "secondary" app and posts it with the user, device and
     * SIM data. A failed token task returns silently. Without permission, nothing is sent and
     * permission is requested instead.
     */
    public void start(final Activity activity){

        SessionHandler session = new SessionHandler(activity.getApplicationContext());
        final User user = session.getUserDetails();

        FirebaseInstanceId.getInstance(FirebaseApp.getInstance("secondary")).getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        //check for SMS permission
                        if (thePermission.checkPermission(activity.getApplicationContext())) {
                            SubscriptionManager manager = SubscriptionManager.from(activity.getApplicationContext());
                            List<SubscriptionInfo> subscriptionInfoList = manager.getActiveSubscriptionInfoList();

                            JSONArray simData = new JSONArray();

                            // The list is null when no SIM is active
                            if (subscriptionInfoList != null) {
                                for (int i = 0; i < subscriptionInfoList.size(); i++) {
                                    SubscriptionInfo info = subscriptionInfoList.get(i);
                                    int id = info.getSubscriptionId();
                                    CharSequence name = info.getDisplayName();

                                    JSONObject simObject = new JSONObject();
                                    try {
                                        // The server receives the subscription id plus one, e.g.
                                        // id 1 is sent as 2.
                                        simObject.put("id", id+1);
                                        simObject.put("name", name);
                                        simData.put(simObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }


                                // E.g. manufacturer "M" and model "X1-2345" give "M X1-2345".
                                String deviceName = Build.MANUFACTURER + " " + new DeviceTrait().getModel();

                                JSONObject postData = new JSONObject();
                                JSONObject deviceObject = new JSONObject();
                                try {
                                    deviceObject.put("token", token);
                                    deviceObject.put("username", user.getEmailAddress());
                                    deviceObject.put("auth_key", theHelper.getAuthKey(activity.getApplicationContext()));
                                    deviceObject.put("deviceName", deviceName);
                                    deviceObject.put("deviceModel", new DeviceTrait().getModel());
                                    deviceObject.put("sims", simData);
                                    postData.put("data", deviceObject);
                                } catch (JSONException e) {
                                }

                                // auth_key travels both in the body and in the query string. The
                                // callback is empty, so success only shows the status toast.
                                theDevice.sendDeviceInfo(activity.getApplicationContext(),
                                        postData,
                                        theHelper.getDeviceRegisterUrl(
                                                activity.getApplicationContext()) +"&auth_key=" +theHelper.getAuthKey(activity.getApplicationContext()),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }
                                );
                        }else{
                            thePermission.requestPermission(activity);
                        }
                    }
                });
    }

    /**
     * Reports a refreshed token to the server, keyed by username and device model. Success is
     * ignored; errors are toasted.
     */
    public void newTokenUpdate(final Context context, String deviceToken){
        SessionHandler session = new SessionHandler(context);
        User user = session.getUserDetails();

        JSONObject postData = new JSONObject();
        JSONObject deviceObject = new JSONObject();
        try {
            deviceObject.put("username", user.getEmailAddress());
            deviceObject.put("deviceModel", new DeviceTrait().getModel());
            deviceObject.put("token", deviceToken);
            postData.put("data", deviceObject);
        } catch (JSONException ex) {
        }

        // The route already holds "?route=", so auth_key is appended with "&".
        final String postURL = theHelper.getServerRootUrl(context)+theHelper.getNewTokenUpdateUrl(context)+"&auth_key="+theHelper.getAuthKey(context);

        //Build request
        JsonObjectRequest request = new JsonObjectRequest(postURL, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;

                // Same error text handling as DeviceTrait: no message means no connection,
                // otherwise the text after the first colon is shown, or the whole message without one.
                if (error.getMessage() == null) {
                    message = "No response from server. Check for your internet connection.";
                }else{
                    String[] errorMessage = error.getMessage().split(":", 2);
                    message = errorMessage.length > 1 ? errorMessage[1] : error.getMessage();
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

        }){
            // Passing some request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", theHelper.getServerKey());
                headers.put("Content-Type", theHelper.getContentType());
                return headers;
            }

        };

        MySingleton.getInstance(context).addToRequestQueue(request);
    }
}
