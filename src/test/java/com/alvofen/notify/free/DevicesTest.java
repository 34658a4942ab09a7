/*
 * Tests the device-facing parts of the app: saving paired Bluetooth devices, the connection filter
 * built on them, choosing whose messages count, the car-mode overlay, and Bluetooth switched by
 * activity recognition. Tests drive the real screens and services, then read back preferences,
 * adapter state and posted notifications. Activity reports go through ActivityRecognition, and
 * each one is run by a new ActivityRecognizedService. Each test starts from the state AppHarness
 * resets.
 */
package com.alvofen.notify.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppHarness {

    /**
     * The default adapter is the one the app also gets, so devices enabled or bonded through its
     * shadow are what the app sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothDevice device(String name, String address) {
        // The name matters too, because saved devices are keyed as "name address", for example
        // "Car 00:11:22:33:44:01".
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ListView list(Activity screen, int id) {
        ListView list = screen.findViewById(id);
        // Makes the list create its row views so that clicks and text searches can find them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Installs an app labelled with its name after the first 12 characters. */
    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // For example, "com.example.reader" gets the label "reader", which customappdue shows and
        // stores.
        info.applicationInfo.nonLocalizedLabel = name.substring(12);
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void acl(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void pairedDevicesAreSavedAndUnsavedAndTheFilterTrustsOnlySavedOnes() {
        BluetoothDevice car = device("Car", "00:11:22:33:44:01");
        BluetoothDevice phone = device("Phone", "00:11:22:33:44:02");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car)));

        ListView devices = list(Robolectric.buildActivity(pairedbt.class).setup().get(), R.id.listView);
        assertEquals("Car 00:11:22:33:44:01", devices.getItemAtPosition(0));
        // Clicking the row is what saves it into "save", the store MyBTReceiver checks.
        shadowOf(devices).performItemClick(0);
        assertTrue(app.getSharedPreferences("save", 0).contains("Car 00:11:22:33:44:01"));

        set("btfiltroattivo", "on");
        // With the filter on, phone connects but was never saved, so it does not count; car does
        // count, and its disconnect clears the flag again.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, phone);
        assertFalse(MyBTReceiver.checkconnected);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertTrue(MyBTReceiver.checkconnected);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        assertFalse(MyBTReceiver.checkconnected);

        // A new screen reads "save" again and marks car with "-> ", and a second click removes it.
        devices = list(Robolectric.buildActivity(pairedbt.class).setup().get(), R.id.listView);
        assertEquals("-> Car 00:11:22:33:44:01", devices.getItemAtPosition(0));
        shadowOf(devices).performItemClick(0);
        assertFalse(app.getSharedPreferences("save", 0).contains("Car 00:11:22:33:44:01"));
    }

    @Test
    public void filterIgnoresAnUnsavedHeadsetThatTheAdapterReports() {
        shadowOf(adapter).setEnabled(true);
        // The adapter reports a connected headset but no ACL broadcast is sent, so checkconnected
        // stays false for the whole test.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        set("connonly", "on");
        set("btfiltroattivo", "on");
        // With connonly and the filter on, that unsaved headset is not enough and nothing is
        // queued.
        receiveSms();
        assertTrue(listenerserv.listmessage.isEmpty());
        set("btfiltroattivo", "off");
        // With the filter off, the same adapter state lets the message be queued even though
        // checkconnected is false.
        receiveSms();
        assertEquals(1, listenerserv.listmessage.size());
    }

    @Test
    public void chosenAppsAreStoredForSmsAndShownChosenAgain() {
        for (String name : new String[] {"com.example.reader", "com.facebook.katana", "com.example.system"}) {
            // Only the last app carries FLAG_SYSTEM.
            install(name, name.endsWith("system") ? ApplicationInfo.FLAG_SYSTEM : 0);
        }
        ListView apps = list(Robolectric.buildActivity(customappdue.class).setup().get(), R.id.list);
        View reader = shadowOf(apps).findItemContainingText("reader");
        // Neither the system app nor this non-system one is listed, so the screen leaves out more
        // than FLAG_SYSTEM apps.
        assertNull(shadowOf(apps).findItemContainingText("katana"));
        assertNull(shadowOf(apps).findItemContainingText("system"));
        // Clicking stores the label under the package name in "newpref".
        reader.performClick();
        assertEquals("reader", app.getSharedPreferences("newpref", 0).getString("com.example.reader", null));

        apps = list(Robolectric.buildActivity(customappdue.class).setup().get(), R.id.list);
        reader = shadowOf(apps).findItemContainingText("reader");
        assertEquals("-> reader", ((TextView) reader).getText().toString());
        reader.performClick();
        assertFalse(app.getSharedPreferences("newpref", 0).contains("com.example.reader"));
    }

    @Test
    public void carModeOverlayOpensVoiceSearchOrItsStorePageAndLongPressStops() {
        Activity menu = Robolectric.buildActivity(menuactivity.class).setup().get();
        // Discards the listenerserv start from menuactivity.onCreate, so the next started service
        // is carmode.
        shadowApp.getNextStartedService();
        menu.findViewById(R.id.buttoncarmode).performClick();
        // Permission is granted before the service is built, so carmode may add its overlay
        // window.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<carmode> car = Robolectric.buildService(carmode.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertNotNull(shadowOf(notifications()).getNotification(18356));

        overlay.performClick();
        // Without the search app installed, a click opens that app's store page.
        assertEquals("market://details?id=com.google.android.googlequicksearchbox", shadowApp.getNextStartedActivity().getDataString());
        install("com.google.android.googlequicksearchbox", 0);
        overlay.performClick();
        // Once the app is installed, one click starts two activities, read here in order: first a
        // speech-recognition request, then the app's VoiceSearchActivity.
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", shadowApp.getNextStartedActivity().getAction());
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity",
                shadowApp.getNextStartedActivity().getComponent().getClassName());

        overlay.performLongClick();
        // A long press makes carmode stop itself; destroying it must then remove both its
        // notification and its overlay.
        assertTrue(shadowOf(car.get()).isStoppedBySelf());
        car.destroy();
        assertNull(shadowOf(notifications()).getNotification(18356));
        assertFalse(windows.getViews().contains(overlay));
    }

    /** Each report reaches a new service instance, as when the last one stopped after its intent. */
    private void report(DetectedActivity... activities) throws Exception {
        // The report must be accepted and must start ActivityRecognizedService, whose intent is
        // then handled once by a freshly created instance.
        assertTrue(ActivityRecognition.ActivityRecognitionApi.report(app, activities));
        Intent delivered = shadowApp.getNextStartedService();
        assertEquals(ActivityRecognizedService.class.getName(), delivered.getComponent().getClassName());
        Robolectric.buildIntentService(ActivityRecognizedService.class, delivered).create().handleIntent();
    }

    @Test
    public void vehicleDetectionTurnsBluetoothOnInAVehicleAndOffWalkingOrStill() throws Exception {
        Activity menu = Robolectric.buildActivity(menuactivity.class).setup().get();
        // Drops the listenerserv start so that the queues hold only the vehicleservice restart.
        shadowApp.getNextStartedService();
        ((Switch) menu.findViewById(R.id.checkautodetect)).setChecked(true);
        assertEquals(vehicleservice.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        ServiceController<vehicleservice> vehicle = Robolectric.buildService(vehicleservice.class, shadowApp.getNextStartedService()).create();
        assertNotNull(shadowOf(notifications()).getNotification(98643));

        // Bluetooth is turned off before the report, so finding it enabled shows the report turned
        // it on.
        shadowOf(adapter).setEnabled(false);
        report(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80));
        assertTrue(adapter.isEnabled());
        assertTrue(ActivityRecognizedService.onlyvehicle);

        set("chkdetectoffwwalk", "on");
        report(new DetectedActivity(DetectedActivity.WALKING, 80));
        assertFalse(adapter.isEnabled());

        set("chkdetecttimerstop", "on");
        report(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80));
        // With the timer flag on, STILL leaves Bluetooth on and clears onlyvehicle at once; the
        // adapter turns off only after five minutes of main-looper time.
        report(new DetectedActivity(DetectedActivity.STILL, 80));
        assertTrue(adapter.isEnabled());
        assertFalse(ActivityRecognizedService.onlyvehicle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(adapter.isEnabled());

        ((Switch) menu.findViewById(R.id.checkautodetect)).setChecked(false);
        assertEquals(vehicleservice.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        vehicle.destroy();
        assertNull(shadowOf(notifications()).getNotification(98643));
        // After destroy, the API refuses reports, so none reach ActivityRecognizedService.
        assertFalse(ActivityRecognition.ActivityRecognitionApi.report(app, new DetectedActivity(DetectedActivity.IN_VEHICLE, 80)));

        set("checkautodetect", "on");
        // The flag is stored first because vehicleservice reads it only when created, and this
        // instance is built without the menu.
        ServiceController<vehicleservice> failed = Robolectric.buildService(vehicleservice.class).create();
        // The test disconnects the client and delivers the failure by hand; the service must then
        // stop itself and, once destroyed, drop its notification.
        failed.get().mApiClient.disconnect();
        failed.get().onConnectionFailed(new ConnectionResult());
        assertTrue(shadowOf(failed.get()).isStoppedBySelf());
        failed.destroy();
        assertNull(shadowOf(notifications()).getNotification(98643));
    }

    @Test
    public void lowConfidenceFallsThroughToTheNextThreshold() throws Exception {
        set("checkautodetect", "on");
        set("chkdetectoffwwalk", "on");
        Robolectric.buildService(vehicleservice.class).create();

        shadowOf(adapter).setEnabled(false);
        // A confidence of 70 is enough for IN_VEHICLE: Bluetooth turns on and onlyvehicle is set.
        report(new DetectedActivity(DetectedActivity.IN_VEHICLE, 70));
        assertTrue(adapter.isEnabled() && ActivityRecognizedService.onlyvehicle);

        // chkdetecttimerstop is unset here, and at 72 neither STILL nor TILTING turns Bluetooth
        // off.
        report(new DetectedActivity(DetectedActivity.STILL, 72));
        report(new DetectedActivity(DetectedActivity.TILTING, 72));
        assertTrue(adapter.isEnabled());
        // RUNNING at 72 turns Bluetooth off while chkdetectoffwwalk is on.
        report(new DetectedActivity(DetectedActivity.RUNNING, 72));
        assertFalse(adapter.isEnabled());
        // A confidence of 60 is too low for IN_VEHICLE, so Bluetooth stays off.
        report(new DetectedActivity(DetectedActivity.IN_VEHICLE, 60));
        assertFalse(adapter.isEnabled());

        set("chkdetectoffwwalk", "off");
        shadowOf(adapter).setEnabled(true);
        // With chkdetectoffwwalk off, ON_FOOT at 80 leaves Bluetooth on but still clears
        // onlyvehicle.
        report(new DetectedActivity(DetectedActivity.ON_FOOT, 80));
        assertTrue(adapter.isEnabled());
        assertFalse(ActivityRecognizedService.onlyvehicle);
    }
}
