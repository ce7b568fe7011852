package com.calvatro.smsgatewayapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    private EditText etUsername,etFullName,etEmailAddress;
    private ProgressDialog pDialog;
    private SessionHandler session;

    private String username;
    private String emailAddress;
    private String fullName;
    private String authKey;

    private String register_url = "/admin/index.php?route=api/user/register";

    private static final String KEY_EMPTY = "";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTH_KEY = "auth_key";
    private static final String KEY_EMAILADDRESS = "email_address";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_STATUS = "status";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        session = new SessionHandler(getContext());

        if( getServerRootUrl().isEmpty() ){
            Toast.makeText( getContext(),"Input a valid server URL", Toast.LENGTH_LONG ).show();
            startActivity( new Intent( getContext(), SettingsActivity.class) );
        }else {
            Toast.makeText( getContext(),"Connecting: " + getServerRootUrl(), Toast.LENGTH_LONG ).show();
        }

        etUsername = view.findViewById(R.id.etUsername);
        etEmailAddress = view.findViewById(R.id.etEmailAddress);
        etFullName = view.findViewById(R.id.etFullName);
        Button btnRegister = view.findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                username = etUsername.getText().toString().toLowerCase().trim();
                emailAddress = etEmailAddress.getText().toString().toLowerCase().trim();
                fullName = etFullName.getText().toString().trim();

                if(validateInputs()){
                    registerUser();
                }
            }
        });

        return view;
    }

    public String getServerRootUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getContext() );
        return preferences.getString("server_url", "");
    }
    private void displayLoader() {
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage("Signing Up.. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

    }

    private void loadDashboard(){
        startActivity(new Intent(getContext(), HomeActivity.class));
    }

    private void registerUser(){
        displayLoader();

        JSONObject request = new JSONObject();
        try {
            request.put(KEY_AUTH_KEY, authKey);
            request.put(KEY_USERNAME, username);
            request.put(KEY_EMAILADDRESS, emailAddress);
            request.put(KEY_FULL_NAME, fullName);
            DeviceTrait theDevice = new DeviceTrait();
            request.put(KEY_DEVICE_MODEL, theDevice.getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, getServerRootUrl() + register_url, request, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            if( response.getInt(KEY_STATUS) == 0 ){
                                session.loginUser(response.getString(KEY_AUTH_KEY), response.getString("firebase_web_api_key"), response.getString("firebase_app_id"), username, emailAddress, fullName);
                                loadDashboard();
                            } else if( response.getInt(KEY_STATUS) == 1 ){
                                etUsername.setError("Username is not valid!");
                                etUsername.requestFocus();
                            } else if( response.getInt(KEY_STATUS) == 2 ){
                                etEmailAddress.setError("Email address is not valid!");
                                etEmailAddress.requestFocus();
                            } else if( response.getInt(KEY_STATUS) == 3 ){
                                Toast.makeText( getContext(), response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT ).show();
                            } else if( response.getInt(KEY_STATUS) == 4 ){
                                etUsername.setError("Username already taken!");
                                etUsername.requestFocus();
                            } else if( response.getInt(KEY_STATUS) == 5 ){
                                etEmailAddress.setError("Email already exists!");
                                etEmailAddress.requestFocus();
                            } else if( response.getInt(KEY_STATUS) == 6 ){
                                Toast.makeText( getContext(), response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT ).show();
                            } else {
                                Toast.makeText( getContext(), response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT ).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        String msg = error.getMessage();
                        if(msg == null){
                            Toast.makeText(getContext(), "No response from server. Please, uninstall app and re-install again. Input a valid server URL. Be carefull about https or http", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String[] result = msg.split(":", 2);
                        Toast.makeText(getContext(), result.length > 1 ? result[1] : msg, Toast.LENGTH_SHORT).show();
                    }
                });

        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
    }

    private boolean validateInputs() {
        if(KEY_EMPTY.equals(fullName)){
            etFullName.setError("Full Name cannot be empty");
            etFullName.requestFocus();
            return false;
        }
        if(KEY_EMPTY.equals(username)){
            etUsername.setError("Username cannot be empty");
            etUsername.requestFocus();
            return false;
        }

        return true;
    }
}
