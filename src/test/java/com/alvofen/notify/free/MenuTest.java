/*
 * Drives menuactivity as the launcher starts it and checks, in one pass: the first started service
 * is listenerserv, every flag switch writes "on" then "off", and the reading switch reaches
 * AllState through getnotify. It also checks that each button opens its screen or starts carmode.
 * It does not use AppHarness, so preferences begin empty.
 */
package com.alvofen.notify.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launcherOpensMenuWhoseSwitchesStoreFlagsAndButtonsOpenScreens() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alvofen.notify.free");
        Activity menu = Robolectric.buildActivity(menuactivity.class, launch).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(listenerserv.class.getName(), app.getNextStartedService().getComponent().getClassName());

        for (int i = 0; i < menuactivity.FLAGS.length; i++) {
            Switch flag = menu.findViewById(menuactivity.SWITCHES[i]);
            // All flags start unset, so each switch starts unchecked and both calls fire its
            // listener.
            flag.setChecked(true);
            assertEquals("on", menu.getSharedPreferences("preferenze", 0).getString(menuactivity.FLAGS[i], null));
            flag.setChecked(false);
            assertEquals("off", menu.getSharedPreferences("preferenze", 0).getString(menuactivity.FLAGS[i], null));
        }

        ((Switch) menu.findViewById(R.id.AllState)).setChecked(false);
        // AllState starts unset, so the switch starts checked and unchecking it sends AllOff;
        // "off" is stored only once idling lets getnotify handle it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", menu.getSharedPreferences("preferenze", 0).getString("AllState", null));

        int[] buttons = {R.id.buttonsetting, R.id.buttonapps, R.id.buttonpairedbt, R.id.buttondonate};
        Class<?>[] screens = {setting.class, customappdue.class, pairedbt.class, inap.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
        }
        // Draining the queue leaves the car-mode start as the next entry.
        while (app.getNextStartedService() != null) {
            // the vehicle switches restarted vehicleservice
        }
        menu.findViewById(R.id.buttoncarmode).performClick();
        assertEquals(carmode.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}
