package com.calvatro.smsgatewayapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends Fragment {

    private SessionHandler session;
    private Helper theHelper = new Helper();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Loading..");
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.show();

        JSONObject data = null;

        try {
            session = new SessionHandler(container.getContext());

            data = new JSONObject();

            JSONObject request = new JSONObject();

            DeviceTrait theDevice = new DeviceTrait();
            request.put("deviceModel", theDevice.getModel());

            data.put("data", request);

            Delegate.theHomeActivity.sendDeviceInfo(data, theHelper.getDeviceUnRegisterUrl( container.getContext() ) + "&auth_key=" + theHelper.getAuthKey( container.getContext() ), new Runnable() {
                @Override
                public void run() {
                    FirebaseApp.clearInstancesForTest();
                    session.logoutUser();
                    Intent intent = new Intent(container.getContext(), MemberGatewayActivity.class);
                    startActivity(intent);
                }
            });

        } catch (JSONException e) {
        }

        return view;
    }

}
