/*
 * Base class for the Robolectric tests. Before each test it resets the app's static fields, the
 * local broadcast singleton and the contacts provider, and marks the default SMS app as chosen.
 * Its helpers write preferences synchronously and deliver broadcasts by running the main looper
 * until receivers finish. Other helpers turn PDU into an incoming-SMS broadcast and open pop with
 * its speech engine already reported ready.
 */
package com.alvofen.notify.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the app's static state reset, a contacts provider that knows one name,
 * an SMS as the radio delivers it, and pop started the way the app started it.
 */
abstract class AppHarness {

    /** SMS-DELIVER from 27838890001, body "hellohello" (7-bit). */
    static final String PDU = "07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37";
    static final String SMS_APP = "com.android.messaging";

    Application app;
    ShadowApplication shadowApp;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Static fields outlive a single test in the shared class loader, so each is set back to a
        // fixed starting value.
        listenerserv.listmessage.clear();
        listenerserv.plugjack = false;
        MyBTReceiver.checkconnected = false;
        pop.activity_name = "off";
        ActivityRecognizedService.onlyvehicle = false;
        ActivityRecognizedService.timealready = true;
        incall.listener = null;
        // Dropping the cached instance makes the next getInstance build one for this test's
        // application, so receivers registered by an earlier pop are not carried over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Lookups under the contacts authority reach Contacts below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        // This is the same store MyAdapter writes, so SMS finds the default SMS app among the
        // chosen apps.
        app.getSharedPreferences("newpref", 0).edit().putString(SMS_APP, "Messaging").commit();
    }

    void set(String flag, String value) {
        // commit is used rather than apply, so the value is stored before the app's next read.
        app.getSharedPreferences("preferenze", 0).edit().putString(flag, value).commit();
    }

    String flag(String flag) {
        return app.getSharedPreferences("preferenze", 0).getString(flag, null);
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling runs it, so every receiver
        // has finished when this returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void receiveSms() {
        // Each byte takes two hex digits, so the array is half the string's length; a pair such as
        // "FF" parses to 255 and is stored as byte -1.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        // These are the extras the platform puts on an incoming-SMS broadcast: one PDU per message
        // part, in 3GPP format.
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
    }

    /** The next activity the app started, if it is pop; null otherwise. */
    Intent startedPop() {
        Intent next;
        // Activities started before pop are discarded, so each call consumes the queue up to and
        // including the pop intent.
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(pop.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Opens pop from the intent the app sent and lets its TextToSpeech engine come up. */
    ActivityController<pop> openPop(Intent intent) {
        ActivityController<pop> controller = Robolectric.buildActivity(pop.class, intent).setup();
        // The harness reports the engine ready itself; with SUCCESS, pop sets up speech and then
        // either speaks the caller or starts reading the queue.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    static TextToSpeech tts() {
        // pop creates its engine in onCreate, so right after setup the newest instance is pop's.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display-name column is provided. The sender number of PDU gets one row, and
            // any other number gets an empty cursor, as an unknown contact would.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("27838890001")) {
                cursor.addRow(new Object[] {"Anna"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
