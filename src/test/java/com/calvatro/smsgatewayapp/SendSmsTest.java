package com.calvatro.smsgatewayapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;
import java.util.List;

import adminserver.AdminServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A SEND_SMS push reaches SmsManager; sent and delivered results go back to the server. */
public class SendSmsTest extends AppTest {
    private String model;

    @Before
    public void startHome() {
        home(loggedIn());
        model = new DeviceTrait().getModel();
    }

    private void push(String sim, String text, int encoding) {
        RemoteMessage message = new RemoteMessage(server.queueSms(model, sim, "+15550001", text, encoding));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    /** The phone reports a result for one part of the message, as the radio does. */
    private void result(PendingIntent intent, int code) {
        app.sendOrderedBroadcast(shadowOf(intent).getSavedIntent(), null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForStatus(String status) {
        waitFor(() -> status.equals(server.outgoing.get(1).status));
    }

    @Test
    public void sentAndDeliveredReachServer() {
        push("99", "Hello", 0);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550001", sms.getDestinationAddress());
        assertEquals("Hello", sms.getText());
        result(sms.getSentIntent(), Activity.RESULT_OK);
        waitForStatus("Sent");
        result(sms.getDeliveryIntent(), Activity.RESULT_OK);
        waitForStatus("Delivered");
        assertEquals(0, new SmsHelper(app).getSmsCount());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("SMS_SENT1")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("SMS_DELIVERED1")));
    }

    /** SIM "2" is subscription 1; a long text goes in parts, and is Sent once every part is. */
    @Test
    public void simSelectsSubscriptionAndMultipartWaitsForEveryPart() {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        push("2", String.join("", Collections.nCopies(20, "0123456789")), 0);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        List<PendingIntent> sent = sms.getSentIntents();
        assertEquals(2, sent.size());
        result(sent.get(0), Activity.RESULT_OK);
        assertEquals(1, new SmsHelper(app).getSmsByMessageId(1).getSentCounter());
        assertEquals("Queued", server.outgoing.get(1).status);
        result(sent.get(1), Activity.RESULT_OK);
        waitForStatus("Sent");
        result(sms.getDeliveryIntents().get(0), Activity.RESULT_OK);
        result(sms.getDeliveryIntents().get(1), Activity.RESULT_OK);
        waitForStatus("Delivered");
    }

    @Test
    public void failureIsReported() {
        push("99", "Hello", 1);
        result(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        waitForStatus("Failed");
        assertEquals(0, new SmsHelper(app).getSmsCount());
    }

    @Test
    public void feedbackErrorIsShown() throws Exception {
        push("99", "Hello", 0);
        failRequests();
        result(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        waitForToast("java.io.IOException");
    }
}
