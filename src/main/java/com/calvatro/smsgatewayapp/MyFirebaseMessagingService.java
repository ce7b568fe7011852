package com.calvatro.smsgatewayapp;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private FirebaseTrait theFirebase = new FirebaseTrait();

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        theFirebase.newTokenUpdate(getBaseContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData().size() > 0) {
            send(remoteMessage.getData());
        }
    }

    public void send(Map<String, String> data) {
        if( data.get("action").contains("SEND_SMS") ) {
            Delegate.theHomeActivity.sendSMS(data.get("sim_id"), data.get("mobile_no"), data.get("message"), Integer.parseInt(data.get("msgID")), Integer.parseInt(data.get("encoding")));
        }else{
            Delegate.theHomeActivity.sendWavingFeedback();
        }
    }
}
