/*
 * Sends SMS messages through the platform SmsManager, on the default SIM or a chosen subscription,
 * and reports each message's sent and delivered status back to a server over Volley. Before
 * sending, sendSMS and sendLongSMS register a pair of broadcast receivers whose actions carry the
 * message id, then hand the SMS layer pending intents for those actions. Each report that arrives
 * is turned into a JSON status body and posted by sendDeliveryFeedback. sendReceiveSmsInfo posts
 * data about incoming SMS, but only while the "sms_receive" preference is on, and server URLs, the
 * auth key and request headers all come from Helper.
 */
package com.calvatro.smsgatewayapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsTrait {

    /**
     * These are action prefixes: the message id is appended, so each message's reports reach only
     * the receivers registered for that message.
     */
    private  static String SENT = "SMS_SENT";
    private  static String DELIVERED = "SMS_DELIVERED";
    private PermissionTrait thePermission = new PermissionTrait();
    SmsHelper smsdb = null;
    /**
     * Supplies the server URLs, the auth key and the header values for every request in this
     * class.
     */
    private Helper theHelper = new Helper();

    // Registers receivers that report the sent and delivered status of a message to the server.
    // Each receiver unregisters itself once all parts of the message have reported to it.
    private void registerSmsReceivers(final Activity thisActivity, final String messageId, final int parts) {
        final Context appContext = thisActivity.getApplicationContext();
        // Counts the sent reports it gets; one arrives per message part, all on the same action,
        // so after the expected number the receiver unregisters itself. The report that reaches
        // the count is still handled, since unregistering comes before the switch.
        BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
            private int reports = 0;
            @Override
            public void onReceive(Context context, Intent intent) {
                if (++reports == parts) {
                    thisActivity.unregisterReceiver(this);
                }
                // Maps the SMS layer's result code to a status string: OK gives "Sent", a generic
                // failure gives "sms_send_failed_try_again", and no service, a null PDU or radio
                // off all give "no_service_sms_failed"; any other code sends nothing to the
                // server.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        try {
                            // The body has the shape {"data": {"id", "status", "auth_key"}}, with
                            // the id taken from the extra put on the pending intent; a
                            // JSONException skips that report silently.
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","Sent");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","sms_send_failed_try_again");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","no_service_sms_failed");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","no_service_sms_failed");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","no_service_sms_failed");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                }
            }
        };
        BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
            private int reports = 0;
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts delivery reports the same way, so unregistering depends on one delivery
                // report arriving for each part.
                if (++reports == parts) {
                    thisActivity.unregisterReceiver(this);
                }
                // Only RESULT_OK ("Delivered") and RESULT_CANCELED ("sms_not_delivered") are
                // reported; other codes are ignored.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","Delivered");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("id",intent.getStringExtra("id"));
                            dataObject.put("status","sms_not_delivered");
                            dataObject.put("auth_key",theHelper.getAuthKey(appContext));
                            jsonObject.put("data",dataObject);
                            sendDeliveryFeedback(appContext,jsonObject);
                        } catch (JSONException e) {
                        }
                        break;
                }
            }
        };
        // Both receivers are registered before anything is sent, so even an immediate report finds
        // them; they are registered even if no subscription matches later and nothing is sent.
        thisActivity.registerReceiver(smsSentReceiver, new IntentFilter(SENT+messageId));
        thisActivity.registerReceiver(smsDeliveredReceiver, new IntentFilter(DELIVERED+messageId));
    }


    public void sendSMS(final Activity thisActivity, String simslot, String phoneNumber, String message, String messageId)
    {
        final Context appContext = thisActivity.getApplicationContext();
        try {
            // Without the permission, it is requested and the message is not sent in this call, so
            // the caller has to send again.
            if(thePermission.checkPermission(appContext)){
                // A single-part send expects one report of each kind, so the receivers unregister
                // after the first.
                registerSmsReceivers(thisActivity, messageId, 1);
                Intent sentIntent = new Intent(SENT+messageId);
                sentIntent.putExtra("id",messageId);
                Intent deliverIntent = new Intent(DELIVERED+messageId);
                deliverIntent.putExtra("id",messageId);
                // Request code 0 is shared by all messages; the action, which includes the message
                // id, is what keeps each message's pending intents distinct.
                PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0, sentIntent, 0);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, 0, deliverIntent, 0);

                // "99" means the default SIM, otherwise the slot number is matched against subscription id + 1
                if(simslot.equals("99")){
                    SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
                }else{
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(appContext);
                    // getActiveSubscriptionInfoList can return null, and then size() throws; the
                    // outer catch turns that into the failure toast.
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    for(int i=0;i<subscriptionInfoList.size();i++){
                        int subscriptionId = subscriptionInfoList.get(i).getSubscriptionId();
                        // Slot numbers are one above subscription ids, so simslot "3" selects
                        // subscription id 2; if no active subscription matches, the loop ends and
                        // nothing is sent. A non-numeric simslot throws NumberFormatException,
                        // which is also caught below.
                        if(subscriptionId == Integer.parseInt(simslot)-1){
                            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                            smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
                            break;
                        }
                    }
                }
            }else{
                thePermission.requestPermission(thisActivity);
            }
        }catch (Exception e)
        {
            // Any exception on this path ends in this toast, and receivers registered above stay
            // registered.
            Toast.makeText(appContext, "SMS Failed to Send, Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendLongSMS(final Activity thisActivity, String simslot, String phoneNumber, String message, String messageId)
    {
        final Context appContext = thisActivity.getApplicationContext();

        try {
            if(thePermission.checkPermission(appContext)) {
                // The part count comes from the default SmsManager's split even when a different
                // subscription sends; a message split into 3 parts makes each receiver unregister
                // after its third report.
                registerSmsReceivers(thisActivity, messageId, SmsManager.getDefault().divideMessage(message).size());
                Intent sentIntent = new Intent(SENT + messageId);
                sentIntent.putExtra("id",messageId);
                Intent deliverIntent = new Intent(DELIVERED + messageId);
                deliverIntent.putExtra("id",messageId);
                PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0, sentIntent, 0);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, 0, deliverIntent, 0);

                // simslot "99" again picks the default SmsManager; any other value is matched
                // against subscription id + 1 as in sendSMS.
                if (simslot.equals("99")) {
                    ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
                    ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();
                    try {
                        SmsManager smsManager = SmsManager.getDefault();
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        for (int i = 0; i < parts.size(); i++) {
                            // The same pending intent is used for every part, so each part's
                            // report fires the same action and the receivers count them.
                            sentPIs.add(i, sentPI);
                            deliveredPIs.add(i, deliveredPI);
                        }
                        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, deliveredPIs);
                    } catch (Exception e) {
                        Toast.makeText(appContext, "SMS sending failed...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(thisActivity);
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    for (int i = 0; i < subscriptionInfoList.size(); i++) {
                        int subscriptionId = subscriptionInfoList.get(i).getSubscriptionId();
                        if (subscriptionId == Integer.parseInt(simslot) - 1) {
                            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                            ArrayList<String> parts = smsManager.divideMessage(message);
                            // nCopies builds the same one-pending-intent-per-part lists that the
                            // loop builds in the default branch.
                            smsManager.sendMultipartTextMessage(phoneNumber, null, parts,
                                    new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), sentPI)),
                                    new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), deliveredPI)));
                            break;
                        }
                    }
                }
            }else{
                thePermission.requestPermission(thisActivity);
            }
        }catch (Exception e)
        {
            Toast.makeText(appContext, "SMS Failed to Send, Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendDeliveryFeedback(Context context, JSONObject jsonBody)
    {
        // The auth key goes into the URL as an auth_key parameter appended with "&", and the
        // status body carries it as well.
        String URL = theHelper.getServerRootUrl(context) + theHelper.getDeliveryFeedbackUrl(context)+"&auth_key="+theHelper.getAuthKey(context);
        // A non-null body makes this Volley constructor send a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    // Success responses are ignored; only failures surface, as toasts.
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                // A null message, as when no response arrives, gets a fixed connectivity hint
                // instead of the error text.
                String message = error.getMessage();
                if(message==null) {
                    Toast.makeText(context, "No response from server. Check for your internet connection.", Toast.LENGTH_LONG).show();
                }else{
                    // Only the text after the first colon is shown, or the whole message when it has
                    // none. For example, "Error: timeout" shows " timeout".
                    String[] parts = message.split(":", 2);
                    String msg = parts.length > 1 ? parts[1] : message;
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Both header values come from Helper; Volley calls getHeaders when the request is
                // sent.
                params.put("Authorization", theHelper.getServerKey());
                params.put("Content-Type", theHelper.getContentType());
                return params;
            }
        };

        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts jsonBody to the SMS receive URL with the same headers and error toasts as
     * sendDeliveryFeedback, and shows the server's reply.
     */
    public void sendReceiveSmsInfo(Context context, JSONObject jsonBody)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The "sms_receive" preference defaults to false, so nothing is posted until it is turned
        // on.
        Boolean isReceiveSms = Boolean.valueOf(preferences.getBoolean("sms_receive", false));

        if(isReceiveSms) {
            String URL = theHelper.getServerRootUrl(context) + theHelper.getSmsReceiveUrl(context)+"&auth_key="+theHelper.getAuthKey(context);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A success shows the response's "data" string; a response without
                                // it throws JSONException, which is only printed.
                                Toast.makeText(context, response.getString("data"), Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message = error.getMessage();
                    if(message==null) {
                        Toast.makeText(context, "No response from server. Check for your internet connection.", Toast.LENGTH_LONG).show();
                    }else{
                        // Same as in sendDeliveryFeedback: the text after the first colon is
                        // shown, or the whole message when it has no colon.
                        String[] parts = message.split(":", 2);
                        String msg = parts.length > 1 ? parts[1] : message;
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", theHelper.getServerKey());
                    params.put("Content-Type", theHelper.getContentType());
                    return params;
                }
            };
            // Access the RequestQueue through your singleton class.
            MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
        }
    }
}
