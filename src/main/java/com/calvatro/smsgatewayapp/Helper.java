package com.calvatro.smsgatewayapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state. Keys and the server URL are read from the session or default preferences on each
 * call, so a new login or setting takes effect on the next request.
 */
public class Helper {

    public String getAuthKey(Context context){
        SessionHandler session = new SessionHandler(context);
        return  session.getUserDetails().getAuthKey();
    }

    /**
     * Fixed Authorization value sent with every request, independent of the logged-in user.
     */
    public String getServerKey(){
        return "key=123456";
    }

    public String getContentType(){
        return "application/json";
    }

    public String getWebApiKey(Context context) {
        SessionHandler session = new SessionHandler(context);
        return  session.getUserDetails().getWebApiKey();
    }

    public String getAppID(Context context) {
        SessionHandler session = new SessionHandler(context);
        return  session.getUserDetails().getAppID();
    }

    /**
     * Returns "" when "server_url" is unset, so request URLs built from it have no host.
     */
    public String getServerRootUrl(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("server_url", "");

    }

    /**
     * Checks whether the server root URL answers as connected
     */
    public void checkServerRootURL(final Context context, JSONObject postData) {

        // Calls the check route with the current auth_key. The result is only reported by toast,
        // not returned.
        //Build request
        JsonObjectRequest request = new JsonObjectRequest(getServerRootUrl(context)+"/admin/?route=api/check&auth_key="+getAuthKey(context), postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String status;
                        try {
                            // A response without "status" is reported the same way as a wrong URL.
                            status = response.getString("status");
                            if (status.contains("connected")){
                                Toast.makeText(context, "Server URL is OK!", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(context, "Invalid Server URL", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(context, "Invalid Server URL", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;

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
                headers.put("Authorization", getServerKey());
                headers.put("Content-Type", getContentType());
                return headers;
            }

        };

        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Route getters return paths relative to getServerRootUrl and ignore context. Each already
     * contains "?route=", so callers add parameters with "&".
     */
    public String getSmsReceiveUrl(Context context){
        return "/admin/index.php?route=api/sms/receive";
    }

    public String getContactSyncUrl(Context context){
        return "/admin/index.php?route=api/contact/sync";
    }

    public String getDeviceRegisterUrl(Context context){
        return "/admin/index.php?route=api/device/register";
    }

    public String getNewTokenUpdateUrl(Context context){
        return "/admin/index.php?route=api/user/newTokenUpdate";
    }

    public String getDeviceUnRegisterUrl(Context context){
        return "/admin/index.php?route=api/device/unregister";
    }

    public String getDeliveryFeedbackUrl(Context context){
        return "/admin/index.php?route=api/sms/devliveryFeeback";
    }

    public String getWavingUrl(Context context){
        return "/admin/index.php?route=api/check/wavingFeedback";
    }
}
