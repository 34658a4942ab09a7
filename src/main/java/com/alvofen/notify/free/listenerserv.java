package com.alvofen.notify.free;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Holds the queue of messages to read and keeps plugjack from the headset-plug broadcast, which
 * only a registered receiver gets.
 */
public class listenerserv extends Service {

	/**
	 * Entries in the form SMS.storemessage writes; pop reads and removes them.
	 */
	static ArrayList<String> listmessage = new ArrayList<String>();
	/**
	 * True while wired headphones are plugged in.
	 */
	static boolean plugjack = false;

	private final BroadcastReceiver plugreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			plugjack = intent.getIntExtra("state", 0) == 1;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(plugreceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(plugreceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void writelog(String text, Context context) {
		Log.d("---" + context.getClass().getSimpleName(), text);
	}
}
