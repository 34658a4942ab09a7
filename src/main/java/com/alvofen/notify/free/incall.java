/*
 * Reacts to phone-call broadcasts. An outgoing-call broadcast only stores the dialed number in a
 * static PhonecallStartEndDetector; any other broadcast subscribes that detector to call-state
 * updates and handles the state extra itself. Both paths keep the "activecall" flag in
 * "preferenze", stop the popnew service, send local "stop" or "end" broadcasts, and on ringing may
 * open pop with the caller's name. After a call ends, verificamessaggidopochiamata opens pop again
 * when listenerserv holds queued messages. Each launch is gated by an output rule built from the
 * "jackin" and "connonly" settings and the static headset flags of listenerserv and MyBTReceiver.
 */
package com.alvofen.notify.free;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public class incall extends BroadcastReceiver
{
	Context context;
	private String number;
	String contactName;
	/**
	 * Static, so one detector outlives each receiver instance and keeps lastState across
	 * broadcasts; as an inner class it reads savedContext of the receiver that created it.
	 */
	static PhonecallStartEndDetector listener;
	String outgoingSavedNumber;

	public void onReceive(Context context, Intent intent)
	{

		savedContext = context;
		// Created once; later broadcasts reuse it, so its debounce state carries over.
		if (listener == null)
		{
			listener = new PhonecallStartEndDetector();
		}
		// The outgoing-call broadcast carries the dialed number; it is kept so the detector can
		// report it when OFFHOOK follows.
		if (intent != null && intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
		{
			listener.setOutgoingNumber(intent.getExtras().getString("android.intent.extra.PHONE_NUMBER"));
		}
		else
		{
			TelephonyManager telephony = (TelephonyManager) savedContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Subscribes the static detector to call-state changes; its callbacks run alongside
			// the state handling below.
			telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{

				// The extra may be absent, in which case getContactName receives null and returns
				// null.
				number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

				SharedPreferences preferences = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();

				// Marks a call as active so verificamessaggidopochiamata will not open pop during
				// it.
				editor.putBoolean("activecall", true);

				editor.apply();

				SharedPreferences menupref = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
				String checksoloconbtconn = menupref.getString("connonly", null);
				String jackstringverify = menupref.getString("jackin", null);

				Intent intentClick = new Intent(savedContext, pop.class);

				intentClick.putExtra("incallnmb", getContactName(number, savedContext));
				intentClick.putExtra("check", "fromincall");
				// SINGLE_TOP lets a repeat launch, such as the detector's own ringing launch,
				// reuse a pop already on top; NEW_TASK is needed because the start comes from a
				// non-activity context.
				intentClick.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Blocks the thread delivering this broadcast for 500 ms before the settings are
				// read and pop is started.
				SystemClock.sleep(500);

				// incall preferences
				SharedPreferences settings = savedContext
						.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

				String AllState = settings.getString("AllState", null);

				// "AllState" containing "off" disables the launch and unset counts as enabled;
				// "checkincall", by contrast, must be set and contain "on".
				if (AllState != null && AllState.contains("off"))
				{

				}
				else
				{
					String checkincall = settings.getString("checkincall", null);
					if (checkincall != null && checkincall.contains("on"))
					{

						AudioManager audio = (AudioManager) savedContext.getSystemService(Context.AUDIO_SERVICE);
						// A silent ringer suppresses the launch.
						if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
						{

						}
						else
						{

							// Pop opens when neither jackin nor connonly is set, when each one
							// that is set reads "off", when jackin is "on" and listenerserv
							// reports a plugged jack, or when connonly is "on" and a headset is
							// connected per MyBTReceiver or realtimeBluetoothHeadset. Example:
							// jackin "on", connonly "off", no jack plugged; no clause holds, so
							// nothing opens.
							if (
									(jackstringverify == null && checksoloconbtconn == null) ||

											//jack off, connected-only off
											(jackstringverify != null
													&& jackstringverify.contains("off")
													&& checksoloconbtconn != null
													&& checksoloconbtconn.contains("off"))

											||

											//jack off, connected-only not set
											(checksoloconbtconn == null
													&& jackstringverify != null
													&& jackstringverify.contains("off"))
											||

											//connected-only off, jack not set
											(jackstringverify == null
													&& checksoloconbtconn != null
													&& checksoloconbtconn.contains("off"))
											||

											//jack on and headphones plugged in
											(jackstringverify != null
													&& jackstringverify.contains("on")
													&& listenerserv.plugjack)
											||

											//connected-only on and headset connected
											(checksoloconbtconn != null
													&& checksoloconbtconn.contains("on")
													&& (MyBTReceiver.checkconnected
													|| realtimeBluetoothHeadset()))

									)
							{

								savedContext.startActivity(intentClick);
							}

						}

					}
				}

			}
			else if (state != null && state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{

				SharedPreferences preferences = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();

				editor.putBoolean("activecall", true);

				editor.apply();
				
				// Answering or dialing stops the popnew service and tells local receivers to end
				// via "com.voice.speak.messages.end".
				Intent serviceIntent = new Intent(savedContext, popnew.class);
				savedContext.stopService(serviceIntent);
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(savedContext);
				localBroadcastManager.sendBroadcast(new Intent("com.voice.speak.messages.end"));

			}
			else if (state != null && state.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{

				SharedPreferences preferences = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();

				// Cleared before the message check below, which only opens pop while no call is
				// active.
				editor.putBoolean("activecall", false);

				editor.apply();

				Intent serviceIntent = new Intent(savedContext, popnew.class);
				savedContext.stopService(serviceIntent);

				verificamessaggidopochiamata(savedContext);
			}
		}
	}

	/**
	 * Looks up a display name through the contacts PhoneLookup filter URI. It returns the number
	 * itself when no contact matches or the query throws, and null when given null; the cursor is
	 * closed in finally on every path.
	 */
	public String getContactName(final String phoneNumber, Context context)

	{
		Uri uri;

		String contactName = phoneNumber;

		Cursor cursor = null;

		try
		{
			if (phoneNumber != null && phoneNumber != "")
			{
				uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phoneNumber));

				cursor = context.getContentResolver().query(uri, new String[]
												{ ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

				if (cursor != null && cursor.moveToFirst())

				{
					contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
				else if (phoneNumber != null && phoneNumber != "")
				{

					contactName = phoneNumber;

				}
				else
				{

					contactName = phoneNumber;

				}
			}
		}
		catch (Exception e)
		{
			// Logging Exception
			e.printStackTrace();
		}

		finally
		{

			if (cursor != null)
			{

				cursor.close();

			}

		}
		return contactName;
	}

	/**
	 * Turns raw call-state callbacks into start, end and missed events by remembering the previous
	 * state: RINGING starts an incoming call, OFFHOOK not preceded by RINGING starts an outgoing
	 * one, and IDLE ends whichever was active, with RINGING straight to IDLE counted as missed.
	 */
	public class PhonecallStartEndDetector extends PhoneStateListener
	{
		/**
		 * Starts at IDLE, so an IDLE report before any other state is dropped by the debounce.
		 */
		int lastState = TelephonyManager.CALL_STATE_IDLE;
		Date callStartTime;
		boolean isIncoming;
		String savedNumber; // because the passed incoming is only valid in ringing

		public PhonecallStartEndDetector()
		{
		}

		// The outgoing number is only sent via a separate intent, so we need to store it out temporarily
		// till we determine the call ended.
		public void setOutgoingNumber(String number)
		{
			savedNumber = number;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{

			super.onCallStateChanged(state, incomingNumber);
			if (lastState == state)
			{
				// No change, debounce extras
				return;
			}

			switch (state)
			{
			// Repeats the receiver's ringing branch: sets activecall, then applies the same
			// settings, ringer check and output rule before opening pop with the caller's name.
			case TelephonyManager.CALL_STATE_RINGING: //incoming call

				isIncoming = true;
				callStartTime = new Date();
				savedNumber = incomingNumber;
				onIncomingCallStarted(incomingNumber, callStartTime);

				// incall preferences
				SharedPreferences preferences = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();

				editor.putBoolean("activecall", true);

				editor.apply();
				
				SharedPreferences menupref = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
				String checksoloconbtconn = menupref.getString("connonly", null);
				String jackstringverify = menupref.getString("jackin", null);

				Intent intentClick = new Intent(savedContext, pop.class);

				intentClick.putExtra("incallnmb", getContactName(incomingNumber, savedContext));
				intentClick.putExtra("check", "fromincall");
				intentClick.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				SystemClock.sleep(500);

				// incall preferences
				SharedPreferences settings = savedContext
						.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

				String AllState = settings.getString("AllState", null);

				if (AllState != null && AllState.contains("off"))
				{

				}
				else
				{
					String checkincall = settings.getString("checkincall", null);
					if (checkincall != null && checkincall.contains("on"))
					{

						AudioManager audio = (AudioManager) savedContext.getSystemService(Context.AUDIO_SERVICE);
						if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
						{

						}
						else
						{

							if (
									(jackstringverify == null && checksoloconbtconn == null) ||

											//jack off, connected-only off
											(jackstringverify != null
													&& jackstringverify.contains("off")
													&& checksoloconbtconn != null
													&& checksoloconbtconn.contains("off"))

											||

											//jack off, connected-only not set
											(checksoloconbtconn == null
													&& jackstringverify != null
													&& jackstringverify.contains("off"))
											||

											//connected-only off, jack not set
											(jackstringverify == null
													&& checksoloconbtconn != null
													&& checksoloconbtconn.contains("off"))
											||

											//jack on and headphones plugged in
											(jackstringverify != null
													&& jackstringverify.contains("on")
													&& listenerserv.plugjack)
											||

											//connected-only on and headset connected
											(checksoloconbtconn != null
													&& checksoloconbtconn.contains("on")
													&& (MyBTReceiver.checkconnected
													|| realtimeBluetoothHeadset()))

									)
							{

								savedContext.startActivity(intentClick);
							}

						}

					}
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK: //in call

				// Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
						if (lastState != TelephonyManager.CALL_STATE_RINGING)
						{
							// savedNumber here is the number stored by setOutgoingNumber, or the
							// last ringing number if none arrived.
							isIncoming = false;
							callStartTime = new Date();
							onOutgoingCallStarted(savedNumber, callStartTime);

						}

				break;

			case TelephonyManager.CALL_STATE_IDLE: //end call
				// Went to idle-  this is the end of a call.  What type depends on previous state(s)
			  Intent serviceIntent = new Intent(savedContext, popnew.class);
			    // Runs on every call end, before the missed, incoming and outgoing split below.
			    savedContext.stopService(serviceIntent);
			    verificamessaggidopochiamata(savedContext);
				
				// Only the unanswered case sends the "end" broadcast from here.
				if (lastState == TelephonyManager.CALL_STATE_RINGING)
				{
					// Ring but no pickup-  a miss
					Log.e("---", "missed call");
					onMissedCall(savedNumber, callStartTime);

					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(savedContext);
					localBroadcastManager.sendBroadcast(new Intent("com.voice.speak.messages.end"));

				}
				else if (isIncoming)
				{
					onIncomingCallEnded(savedNumber, callStartTime, new Date());
					verificamessaggidopochiamata(savedContext);

				}
				else
				{
					onOutgoingCallEnded(savedNumber, callStartTime, new Date());
					verificamessaggidopochiamata(savedContext);
				}

				break;
			}
			// Updated after the switch, so each case reads the previous state from lastState.
			lastState = state;
		}

		// Derived classes should override these to respond to specific events of interest
		protected void onIncomingCallStarted(String number, Date start)
		{

			// Incoming and outgoing starts both send "com.voice.speak.messages.stop"; the end and
			// missed hooks do nothing.
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(savedContext);
			localBroadcastManager.sendBroadcast(new Intent("com.voice.speak.messages.stop"));
		}

		protected void onOutgoingCallStarted(String number, Date start)
		{

			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(savedContext);
			localBroadcastManager.sendBroadcast(new Intent("com.voice.speak.messages.stop"));
		}

		protected void onIncomingCallEnded(String number, Date start, Date end)
		{
		}

		protected void onOutgoingCallEnded(String number, Date start, Date end)
		{
		}

		protected void onMissedCall(String number, Date start)
		{
		}

	}

	/**
	 * Set at the start of each onReceive; read by the methods below and by the detector of the
	 * receiver that created it.
	 */
	protected Context savedContext;

	/**
	 * Opens pop with check "---" after a call when messages are waiting. Gates in order:
	 * "checkmesswhenbt" unset or containing "on"; the same output rule as for ringing;
	 * listenerserv.listmessage holding at least one entry; "activecall" false; "AllState" not
	 * containing "off"; ringer not silent; and "onlyvehicle" unset, "off", or "on" with
	 * ActivityRecognizedService.onlyvehicle true.
	 */
	public void verificamessaggidopochiamata(Context context)
	{
		SharedPreferences menupref = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);

		String checkmesswhenbt = menupref.getString("checkmesswhenbt", null);

		// Unset counts as enabled; only a set value lacking "on" returns here.
		if (checkmesswhenbt != null && !checkmesswhenbt.contains("on"))
		{
			return;
		}

		String checksoloconbtconn = menupref.getString("connonly", null);
		String jackstringverify = menupref.getString("jackin", null);
		String stringonlyvehicle = menupref.getString("onlyvehicle", null);

		// same output conditions as for incoming calls, and only with messages queued in listenerserv
		if ((
				(jackstringverify == null && checksoloconbtconn == null)
				||
				(jackstringverify != null
						&& jackstringverify.contains("off")
						&& checksoloconbtconn != null
						&& checksoloconbtconn.contains("off"))
				||
				(checksoloconbtconn == null
						&& jackstringverify != null
						&& jackstringverify.contains("off"))
				||
				(jackstringverify == null
						&& checksoloconbtconn != null
						&& checksoloconbtconn.contains("off"))
				||
				(jackstringverify != null
						&& jackstringverify.contains("on")
						&& listenerserv.plugjack)
				||
				(checksoloconbtconn != null
						&& checksoloconbtconn.contains("on")
						&& (MyBTReceiver.checkconnected
						|| realtimeBluetoothHeadset()))
			)
				&& listenerserv.listmessage != null
				&& listenerserv.listmessage.size() >= 1)
		{

               SharedPreferences preferences = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
               boolean activecallcheck = preferences.getBoolean("activecall", false);

               Intent intentClick = new Intent(savedContext, pop.class);               
               intentClick.putExtra("check", "---");
               intentClick.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
               intentClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               if (activecallcheck == false)
               {
                   //get incall preferences
                   SharedPreferences settings = savedContext.getSharedPreferences(
                           "preferenze", Context.MODE_PRIVATE);

                   String AllState = settings.getString("AllState", null);

                   if (AllState != null && AllState.contains("off"))
                   {

                   }
                   else
                   {
                       AudioManager audio = (AudioManager) savedContext.getSystemService(Context.AUDIO_SERVICE);
                       if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                       {

                       }
                       else
                       {
                      	   if (
                      							(stringonlyvehicle == null)
                      							||
                      							(stringonlyvehicle != null &&
                      							 stringonlyvehicle.contains("off"))
                      							||
                      							(stringonlyvehicle != null &&
                      							 stringonlyvehicle.contains("on") &&
                      							 ActivityRecognizedService.onlyvehicle)
                      							)
                      								{
                               savedContext.startActivity(intentClick);
                           }

                       }
                   }

               }  

           }
}
		
	/**
	 * Live check used next to MyBTReceiver.checkconnected: true only with an adapter that exists
	 * and is enabled, "btfiltroattivo" unset or containing "off", and the HEADSET profile reported
	 * as connected.
	 */
	public boolean realtimeBluetoothHeadset() {

	    BluetoothManager mBluetoothManager = (BluetoothManager) savedContext
	            .getSystemService(Context.BLUETOOTH_SERVICE);
	    BluetoothAdapter mBtAdapter = mBluetoothManager.getAdapter();

	    //a connected headset only counts while the bt filter is off
        SharedPreferences menupref = savedContext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        String btfiltrostring = menupref.getString("btfiltroattivo", null);

	    if (mBtAdapter != null && mBtAdapter.isEnabled()
	    	  && (btfiltrostring == null || btfiltrostring.contains("off"))
	    	  && mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
	    {						        

	        return true;

	    }
	    else
	    { 

	        return false;			        

	    }

	}

}
