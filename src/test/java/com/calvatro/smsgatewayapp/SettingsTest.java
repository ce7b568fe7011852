package com.calvatro.smsgatewayapp;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {

    @Test
    public void storesServerUrlAndSmsReceive() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("server_url")).setText("http://localhost:8081");
        ((SwitchPreferenceCompat) fragment.findPreference("sms_receive")).setChecked(true);
        assertEquals("http://localhost:8081", new Helper().getServerRootUrl(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sms_receive", false));
    }
}
