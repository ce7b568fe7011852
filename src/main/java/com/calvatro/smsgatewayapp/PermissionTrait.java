package com.calvatro.smsgatewayapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionTrait {

    public static final int RequestPermissionCode = 1;

    public boolean checkPermission(Context context) {
        int InternetPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);
        int PhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        int SendSms = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        int ReceiveSms = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);
        int ReadSms = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
        int ReadContact = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);

        return InternetPermission == PackageManager.PERMISSION_GRANTED
                && PhonePermission == PackageManager.PERMISSION_GRANTED
                && SendSms == PackageManager.PERMISSION_GRANTED
                && ReceiveSms == PackageManager.PERMISSION_GRANTED
                && ReadSms == PackageManager.PERMISSION_GRANTED
                && ReadContact == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS
        }, RequestPermissionCode);
    }
}
