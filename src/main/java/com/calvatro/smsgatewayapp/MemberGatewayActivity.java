package com.calvatro.smsgatewayapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class MemberGatewayActivity extends AppCompatActivity {

    public static final int RequestPermissionCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membergateway);

        if( checkPermission() ){
            initialize();
        }else{
            requestPermission();
        }
    }

    private void initialize() {
        ViewPager viewPager = findViewById(R.id.viewPager);
        AuthenticationPagerAdapter authenticationPagerAdapter = new AuthenticationPagerAdapter(getSupportFragmentManager());
        authenticationPagerAdapter.addFragment( new LoginFragment() );
        authenticationPagerAdapter.addFragment( new RegisterFragment() );
        viewPager.setAdapter( authenticationPagerAdapter );
    }

    class AuthenticationPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragmentList = new ArrayList<>();
        public AuthenticationPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        void addFragment(Fragment fragment){
            fragmentList.add( fragment );
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:

                if (grantResults.length> 0) {
                    boolean InternetPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean PhonePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                   if(InternetPermission && PhonePermission) {
                       initialize();
                    }
                   else {
                       Toast.makeText(getApplicationContext(),"Need permission: Go Settings > Apps > Mobile SMS Gateway > Permissions > Radio on for: Contacts, Phone, SMS",Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    public boolean checkPermission() {
        int InternetPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET);
        int PhonePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

        return InternetPermission == PackageManager.PERMISSION_GRANTED && PhonePermission == PackageManager.PERMISSION_GRANTED;
    }
}
