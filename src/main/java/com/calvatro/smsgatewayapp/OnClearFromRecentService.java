package com.calvatro.smsgatewayapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

public class OnClearFromRecentService extends Service {

    private static final String TAG = "ClearFromRecentService";
    private SessionHandler session;
    private Helper theHelper = new Helper();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service Started");

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Toast.makeText( getBaseContext(),"Device diconnecting...", Toast.LENGTH_LONG ).show();

        try {
            session = new SessionHandler(getBaseContext());

            JSONObject data = new JSONObject();
            JSONObject request = new JSONObject();

            DeviceTrait theDevice = new DeviceTrait();
            request.put("deviceModel", theDevice.getModel());

            data.put("data", request);

            Delegate.theHomeActivity.sendDeviceInfo(data, theHelper.getDeviceUnRegisterUrl( getBaseContext() ) + "&auth_key=" + theHelper.getAuthKey( getBaseContext() ), new Runnable() {
                @Override
                public void run() {
                    FirebaseApp.clearInstancesForTest();
                    session.logoutUser();
                    Intent intent = new Intent(getBaseContext(), MemberGatewayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        } catch (JSONException e){
            Log.e(TAG, "onCreate: " + e.getMessage());
        }

        stopSelf();
    }
}
