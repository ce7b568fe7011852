package com.calvatro.smsgatewayapp;

import android.app.ProgressDialog;
import android.content.Context;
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

public class LoginFragment extends Fragment {
    private EditText etUsername,etPassword;
    private ProgressDialog pDialog;
    private SessionHandler session;
    private String username;
    private String password;

    private String loginUrl = "/admin/index.php?route=api/user/login";

    private static final String KEY_EMPTY = "";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_AUTH_KEY = "auth_key";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_STATUS = "status";

    private SharedPreferences permanentPreferences;
    private SharedPreferences.Editor permanentEditor;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        session = new SessionHandler(getContext());

        if( getServerRootUrl().isEmpty() ){
            Toast.makeText( getContext(),"Input a valid server URL", Toast.LENGTH_LONG ).show();
            startActivity( new Intent( getContext(), SettingsActivity.class) );
        }else {
            Toast.makeText( getContext(),"Connecting: " + getServerRootUrl(), Toast.LENGTH_LONG ).show();
        }

        if(session.isLoggedIn()){
            loadDashboard();
        }

        permanentPreferences = getContext().getSharedPreferences("UserPermantentSession", Context.MODE_PRIVATE);
        permanentEditor = permanentPreferences.edit();

        username = permanentPreferences.getString("USERNAME", "");
        password = permanentPreferences.getString("PASSWORD", "");

        if( !username.isEmpty() && !password.isEmpty() ){
            login();
        }

        etUsername = view.findViewById(R.id.etLoginUsername);
        etPassword = view.findViewById(R.id.etLoginPassword);
        Button btnLogin = view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                username = etUsername.getText().toString().toLowerCase().trim();
                password = etPassword.getText().toString().trim();

                if(validateInputs()){
                    login();
                }
            }
        });

        return view;
    }

    private void loadDashboard(){
        startActivity(new Intent(getContext(), HomeActivity.class));
    }

    private void displayLoader() {
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage("Logging In.. Please wait...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public String getServerRootUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getContext() );
        return preferences.getString("server_url", "");
    }

    private void login(){
        displayLoader();

        JSONObject request = new JSONObject();
        try {
            request.put(KEY_USERNAME, username);
            request.put(KEY_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, getServerRootUrl() + loginUrl, request, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            if( response.getInt(KEY_STATUS) == 0 ){
                                session.loginUser(response.getString(KEY_AUTH_KEY), response.getString("firebase_web_api_key"), response.getString("firebase_app_id"), username, username, response.getString(KEY_FULL_NAME));
                                permanentEditor.putString("USERNAME", username);
                                permanentEditor.putString("PASSWORD", password);
                                permanentEditor.commit();
                                loadDashboard();
                            }else{
                                Toast.makeText(getContext(), response.getString(KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        permanentEditor.clear();
                        permanentEditor.commit();
                        pDialog.dismiss();
                        String msg = error.getMessage();
                        if(msg == null){
                            Toast.makeText(getContext(), "No response from server. Please, uninstall app and re-install again. Input a valid server URL. Be carefull about https or http", Toast.LENGTH_LONG).show();
                        }else{
                            String[] result = msg.split(":", 2);
                            Toast.makeText(getContext(), result.length > 1 ? result[1] : msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
    }

    private boolean validateInputs() {
        if(KEY_EMPTY.equals(username)){
            etUsername.setError("Username cannot be empty");
            etUsername.requestFocus();
            return false;
        }
        if(KEY_EMPTY.equals(password)){
            etPassword.setError("Password cannot be empty");
            etPassword.requestFocus();
            return false;
        }
        return true;
    }
}
