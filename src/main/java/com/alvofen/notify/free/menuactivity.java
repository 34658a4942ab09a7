/*
 * Builds the launcher menu and starts listenerserv each time this screen is created. The nine flag
 * switches are bound through FLAGS and SWITCHES, paired by index, and each is restored from
 * "preferenze" before its listener is attached. The reading switch and the car-mode button work
 * differently: the switch reaches getnotify and the button reaches carmode.
 */
package com.alvofen.notify.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Launcher screen: each switch stores its flag in "preferenze" as "on" or "off", the reading
 * switch goes through getnotify, and the buttons open the other screens.
 */
public class menuactivity extends Activity {

	/**
	 * Kept parallel to SWITCHES: the flag at index i belongs to the switch at index i, so both
	 * arrays must keep the same order and length, and MenuTest walks them the same way.
	 */
	static final String[] FLAGS = {"checkincall", "jackin", "connonly", "btfiltroattivo", "forzabt",
			"checkautodetect", "onlyvehicle", "chkdetecttimerstop", "chkdetectoffwwalk"};
	static final int[] SWITCHES = {R.id.checkincall, R.id.jackin, R.id.connonly, R.id.btfiltroattivo, R.id.forzabt,
			R.id.checkautodetect, R.id.onlyvehicle, R.id.chkdetecttimerstop, R.id.chkdetectoffwwalk};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		startService(new Intent(this, listenerserv.class));

		final SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);

		for (int i = 0; i < FLAGS.length; i++) {
			final String flag = FLAGS[i];
			String value = prefs.getString(flag, null);
			Switch sw = (Switch) findViewById(SWITCHES[i]);
			// A stored "off" does not contain "on", and a missing flag also counts as off, so on a
			// new install every flag switch starts unchecked.
			sw.setChecked(value != null && value.contains("on"));
			// The listener is attached only after setChecked, so restoring the saved state neither
			// rewrites the preference nor restarts vehicleservice.
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefs.edit().putString(flag, isChecked ? "on" : "off").apply();
					// vehicleservice reads its two flags only when it is created
					if (flag.equals("checkautodetect") || flag.equals("onlyvehicle")) {
						Intent vehicle = new Intent(menuactivity.this, vehicleservice.class);
						// Stopping first means the start creates a new instance that rereads both
						// flags; startService on a running service would only deliver another
						// start command.
						stopService(vehicle);
						startService(vehicle);
					}
				}
			});
		}

		// a missing AllState counts as on, as in start.shownotif
		String AllState = prefs.getString("AllState", null);
		Switch reading = (Switch) findViewById(R.id.AllState);
		reading.setChecked(AllState == null || !AllState.contains("off"));
		reading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// No preference is written here; AllState changes only once getnotify has handled
				// the broadcast.
				sendBroadcast(new Intent(menuactivity.this, getnotify.class).setAction(isChecked ? "AllOn" : "AllOff"));
			}
		});

		opens(R.id.buttonsetting, setting.class);
		opens(R.id.buttonapps, customappdue.class);
		opens(R.id.buttonpairedbt, pairedbt.class);
		opens(R.id.buttondonate, inap.class);
		findViewById(R.id.buttoncarmode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService(new Intent(menuactivity.this, carmode.class));
			}
		});
	}

	private void opens(int button, final Class<?> screen) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(menuactivity.this, screen));
			}
		});
	}
}
