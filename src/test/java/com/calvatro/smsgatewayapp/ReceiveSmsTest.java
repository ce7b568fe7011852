package com.calvatro.smsgatewayapp;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An incoming SMS reaches MessageReceiver and is forwarded only while sms_receive is on. */
public class ReceiveSmsTest extends AppTest {

    /** An SMS-DELIVER PDU from an international number, with a 7-bit text of plain ASCII letters. */
    private static byte[] pdu(String number, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(number.length());
        out.write(0x91);
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(0);
        out.write(new byte[] {0x62, 0x21, 0x42, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        int bits = 0, used = 0;
        for (char c : text.toCharArray()) {
            bits |= c << used;
            used += 7;
            while (used >= 8) {
                out.write(bits & 0xff);
                bits >>= 8;
                used -= 8;
            }
        }
        if (used > 0) {
            out.write(bits);
        }
        return out.toByteArray();
    }

    private void receive(boolean forward, String text) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sms_receive", forward).commit();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu("15550002", text)});
        intent.putExtra("subscription", 0);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardedOnlyWhenSmsReceiveIsOn() throws Exception {
        AdminServer.Account a = loggedIn();
        receive(false, "Not forwarded");
        receive(true, "Hello there");
        waitForToast("SMS from +15550002 saved");
        assertEquals(1, a.receivedSms.size());
        JsonObject sms = a.receivedSms.get(0);
        assertEquals("Hello there", sms.get("message").getAsString());
        assertEquals(1, sms.get("recipient").getAsInt());
        assertEquals(new DeviceTrait().getModel(), sms.get("device_model").getAsString());

        failRequests();
        receive(true, "Hello again");
        waitForToast("java.io.IOException");
    }
}
