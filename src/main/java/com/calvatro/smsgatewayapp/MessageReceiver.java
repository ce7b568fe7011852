package com.calvatro.smsgatewayapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

    private static final String TAG = "MessageReceiver";

    private SmsTrait theSms = new SmsTrait();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle!=null){
            int simID = bundle.getInt("subscription", -1);
            Object[] pduArray = (Object[])bundle.get("pdus");
            final SmsMessage[] message = new SmsMessage[pduArray.length];

            Log.d(TAG, String.format("message count = %s", message.length ));

            for (int j = 0; j < pduArray.length; j++){
                message[j] = SmsMessage.createFromPdu((byte[])pduArray[j]);
            }

            if(message.length > 0) {

                StringBuffer longSms = new StringBuffer();
                for (int i = 0; i < message.length; i++) {
                    longSms.append(message[i].getDisplayMessageBody());
                }

                String sender = message[0].getDisplayOriginatingAddress();
                String body = longSms.toString();

                JSONObject data = new JSONObject();
                JSONObject dataCore = new JSONObject();

                try {
                    dataCore.put("sender", sender);
                    dataCore.put("recipient", simID + 1);
                    dataCore.put("message", body);
                    DeviceTrait theDevice = new DeviceTrait();
                    dataCore.put("device_model", theDevice.getModel());
                    dataCore.put("date", message[0].getTimestampMillis());

                    data.put("data", dataCore);

                } catch (JSONException e){
                    Log.e(TAG, "onCreate: " + e.getMessage());
                }

                // Log the received message payload
                try {
                    Log.d( TAG, "New SMS Received: " + dataCore.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                theSms.sendReceiveSmsInfo(context, data);
            }
        }
    }
}
