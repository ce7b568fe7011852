package com.calvatro.smsgatewayapp;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrait {

    private Helper theHelper = new Helper();

    /**
     * Model name plus the serial's last four characters, e.g. model "X1" and serial "AB12345" give
     * "X1-2345".
     */
    public String getModel(){
        String serial = getSerialNumber();
        String serialSuffix = serial.substring(serial.length()-4);
        return Build.MODEL+"-"+serialSuffix;

    }

    /**
     * Reads SystemProperties through reflection, trying each key in turn and keeping the first
     * non-empty value. Build.SERIAL is the last fallback. Any reflection failure is printed and
     * leaves the result null.
     */
    public static String getSerialNumber() {
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            String value = (String) get.invoke(c, "gsm.sn1");
            if (value.equals(""))
                value = (String) get.invoke(c, "ril.serialnumber");
            if (value.equals(""))
                value = (String) get.invoke(c, "ro.serialno");
            if (value.equals(""))
                value = (String) get.invoke(c, "sys.serialnumber");
            if (value.equals(""))
                value = Build.SERIAL;

            // Stays null if none of the sources above returned a value
            if (!value.equals(""))
                serial = value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

    /**
     * Posts postData to the server root URL plus url. The callback runs before "status" is read,
     * so it runs even when the response lacks that key.
     */
    public void sendDeviceInfo(final Context context, JSONObject postData, String url, final  Runnable callback){

        final String postURL = theHelper.getServerRootUrl(context)+url;

        //Build request
        JsonObjectRequest request = new JsonObjectRequest(postURL, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String message;
                        try {
                            callback.run();
                            message = response.getString("status");
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;

                // A Volley error without a message is taken as no connection. Otherwise only the
                // text after the first colon is shown, e.g. "Error: timeout" shows " timeout"; a
                // message without a colon is shown whole.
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
                // Same Authorization and Content-Type headers as every other request in the app.
                headers.put("Authorization", theHelper.getServerKey());
                headers.put("Content-Type", theHelper.getContentType());
                return headers;
            }

        };

        MySingleton.getInstance(context).addToRequestQueue(request);

    }
}
