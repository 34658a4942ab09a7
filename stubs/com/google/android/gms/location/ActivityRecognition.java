// Stand-in for Google Play services' ActivityRecognition (the real client only talks to the
// Google Play services app, which no machine here has). It keeps the PendingIntent that asked for
// updates; report() plays the device's part and sends a detected activity through it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

public class ActivityRecognition {

    public static final Object API = new Object();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        private PendingIntent updates;

        public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            updates = callbackIntent;
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (callbackIntent.equals(updates)) {
                updates = null;
            }
        }

        /**
         * The device side: sends the detected activities to whoever asked for updates. Returns
         * false when nobody did.
         */
        public boolean report(Context context, DetectedActivity... activities) throws PendingIntent.CanceledException {
            if (updates == null) {
                return false;
            }
            Intent result = new Intent();
            new ActivityRecognitionResult(Arrays.asList(activities)).putIn(result);
            updates.send(context, 0, result);
            return true;
        }
    }
}
