/*
 * Drives the app under Robolectric through its inputs: phone-state, boot, headset and Bluetooth
 * broadcasts, assistant search intents and the status notification's actions. It then checks four
 * things: the static queue listenerserv.listmessage, whether a pop start was recorded, the text
 * spoken on the TextToSpeech shadow, and the stored flags and status icon. Each test stores the
 * settings it depends on before sending the event that should read them.
 */
package com.alvofen.notify.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends AppHarness {

    /**
     * Sends a phone-state broadcast with a fixed incoming number; the ringing test expects pop's
     * incallnmb extra to hold the sender's name, not this number.
     */
    private void callState(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "27838890001"));
    }

    /**
     * Reads the notification posted with id 0, whose icon, text and action buttons the tests
     * check.
     */
    private Notification status() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /**
     * Starts testvoice as the assistant's search action would, with the spoken words in the query
     * extra; setup() runs its lifecycle through resume.
     */
    private void voice(String query) {
        Robolectric.buildActivity(testvoice.class,
                new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", query)).setup();
    }

    @Test
    public void smsIsQueuedAndPopSpeaksItThenOneThatArrivesMeanwhile() {
        receiveSms();
        // With no pop open, an arriving message is only queued, in listenerserv's delimited form
        // holding the sender, the package of SMS_APP and the text.
        assertEquals("[Anna<<-<0|||-Anna<package>" + SMS_APP + "###hellohello]", listenerserv.listmessage.toString());

        // Opening the started pop speaks the entry as sender, colon, text and takes it off the
        // queue.
        ActivityController<pop> pop = openPop(startedPop());
        assertEquals("Anna: hellohello", shadowOf(tts()).getLastSpokenText());
        assertTrue(listenerserv.listmessage.isEmpty());

        receiveSms();
        // With pop open, a second message starts no new pop and is never queued; it is spoken at
        // once, two spoken texts in all, and pop then finishes.
        assertNull(startedPop());
        assertEquals(2, shadowOf(tts()).getSpokenTextList().size());
        assertTrue(listenerserv.listmessage.isEmpty());
        assertTrue(pop.get().isFinishing());
    }

    @Test
    public void ringingAnnouncesTheCallerAnsweringStopsAndIdleReadsWhatCameMeanwhile() {
        set("checkincall", "on");
        // With checkincall on, ringing starts pop with the caller's name, which pop speaks.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent ringing = startedPop();
        assertEquals("Anna", ringing.getStringExtra("incallnmb"));
        ActivityController<pop> pop = openPop(ringing);
        assertEquals("Anna", shadowOf(tts()).getLastSpokenText());

        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(pop.get().isFinishing());
        pop.destroy();

        // During the call a message starts nothing; going idle starts pop, which reads what was
        // queued meanwhile.
        receiveSms();
        assertNull(startedPop());
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        openPop(startedPop());
        assertEquals("Anna: hellohello", shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void voiceCommandReadsTheQueueAndSwitchesReading() {
        SMS.storemessage("Bob<<-<0|||-Bob<package>p###see you");
        voice("read my messages");
        openPop(startedPop());
        assertEquals("Bob: see you", shadowOf(tts()).getLastSpokenText());

        // Turn off and turn on switch AllState and the status icon; list notifications leaves
        // AllState off.
        voice("turn off");
        assertEquals("off", flag("AllState"));
        assertEquals(R.drawable.notoffn, status().icon);
        voice("list notifications");
        assertEquals("off", flag("AllState"));
        voice("turn on");
        assertEquals("on", flag("AllState"));
        assertEquals(R.drawable.notonn, status().icon);
    }

    @Test
    public void notificationButtonsSwitchReadingThroughGetnotify() throws Exception {
        // Boot posts the status notification; its second action turns reading off and its first
        // turns it back on, each checked after idle().
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        status().actions[1].actionIntent.send();
        idle();
        assertEquals("off", flag("AllState"));
        assertEquals(R.drawable.notoffn, status().icon);
        assertEquals(app.getString(R.string.getletturaoff), status().extras.getString(Notification.EXTRA_TEXT));

        status().actions[0].actionIntent.send();
        idle();
        assertEquals("on", flag("AllState"));
        assertEquals(R.drawable.notonn, status().icon);
    }

    @Test
    public void bootStartsVehicleDetectionOnlyWhenAskedAndPostsTheStatus() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without checkautodetect, boot starts no service but still posts the reading-on status;
        // with it, vehicleservice is started.
        assertNull(shadowApp.getNextStartedService());
        assertEquals(R.drawable.notonn, status().icon);

        set("checkautodetect", "on");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(vehicleservice.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void outputGateWantsThePluggedJackOrTheConnectedHeadset() {
        Robolectric.buildService(listenerserv.class).create();
        set("jackin", "on");
        // With jackin on and nothing plugged in, the message is dropped; a headset-plug broadcast
        // with state 1 lets the next one be queued and pop started.
        receiveSms();
        assertTrue(listenerserv.listmessage.isEmpty());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        receiveSms();
        assertEquals(1, listenerserv.listmessage.size());
        assertNotNull(startedPop());

        set("jackin", "off");
        set("connonly", "on");
        set("checkincall", "on");
        // With connonly on, ringing starts no pop until an ACL_CONNECTED broadcast reports a
        // Bluetooth device.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(startedPop());
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNotNull(startedPop());
    }

    @Test
    public void silentRingerAndReadingOffDropTheMessage() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // A silent ringer stops both messages and ringing calls from starting pop; AllState off
        // drops messages even with the ringer normal.
        receiveSms();
        set("checkincall", "on");
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(startedPop());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        set("AllState", "off");
        receiveSms();
        assertTrue(listenerserv.listmessage.isEmpty());
        assertNull(startedPop());
    }

    @Test
    public void onlyVehicleWaitsForTheVehicleAndActiveCallOnlyQueues() {
        set("onlyvehicle", "on");
        // With onlyvehicle on, messages are dropped until the static
        // ActivityRecognizedService.onlyvehicle is true.
        receiveSms();
        assertTrue(listenerserv.listmessage.isEmpty());
        ActivityRecognizedService.onlyvehicle = true;
        receiveSms();
        assertNotNull(startedPop());

        // With activecall stored true a message is only queued; the queue then holds two, since
        // the previous message started pop but pop was never opened to read it.
        app.getSharedPreferences("preferenze", 0).edit().putBoolean("activecall", true).commit();
        receiveSms();
        assertEquals(2, listenerserv.listmessage.size());
        assertNull(startedPop());
    }

    @Test
    public void callEndingWithNothingQueuedReadsNothing() {
        // A call ending with nothing queued starts no pop and stores activecall false; it is read
        // back with a default of true, so the false must have been written.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(startedPop());
        assertFalse(app.getSharedPreferences("preferenze", 0).getBoolean("activecall", true));
    }
}
