package com.alvofen.notify.free;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public final class Btcontrol {
	
	/**
	 * Only the SCO path of streamAudioStart sets this true; streamAudioStop clears it first.
	 */
	private static boolean mAudioStatus = false;
	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothHeadset mBluetoothHeadset;
	private static BluetoothDevice mBluetoothDevice;
	private static BluetoothProfile.ServiceListener mProfileListener;
	private static boolean isBluetoothConnected=false;

	public static boolean power(boolean power){
		return false;
	}

	/**
	 * Get the Btcontrol audio status:
	 * @return - true if audio started, false otherwise
	 */
	public boolean getStatus(){
		return mAudioStatus;
	}

	private Btcontrol(){
		// constructor...
	}
	
	/**
	 * Initialize private member variable 
	 * returning the class instance for allow the execution of streamAudioStart and streamAudioStop
	 * 
	 */
	public static Btcontrol mInstance = null;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	static Btcontrol getInstance(){
		if (mInstance == null){
			mInstance = new Btcontrol();
		}
		return mInstance;
	}
	
	/**
	 * @param context 
	 * @return - boolean
	 */
	public static boolean streamAudioStart(Context context){//from toggleAudiostatus
		boolean btaudio_NORMAL=false;
		boolean result=false;// return false as defult value
        // read from preferences if audio has to use
        // normal bluetooth or voip
        SharedPreferences prefs = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // When true, normal Bluetooth audio is kept and the SCO block is skipped, so the method
        // returns the previous audio status.
        btaudio_NORMAL = prefs.getBoolean("audiobtnormal", false);
        AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // On older releases MODE_IN_CALL is set whichever audio mode is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(btaudio_NORMAL) {
                localAudioManager.setMode(AudioManager.MODE_NORMAL);// reset it
                localAudioManager.setSpeakerphoneOn(false);// set it
            }
        }
        else{
            localAudioManager.setMode(AudioManager.MODE_IN_CALL);// old mode
        }

        if(btaudio_NORMAL==false) {// if false so true for voip
	        if(localAudioManager==null){
	        	return result;
	        }
	        try {
	        	localAudioManager.setMode(AudioManager.MODE_NORMAL);
				localAudioManager.setBluetoothScoOn(true);
				localAudioManager.startBluetoothSco();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//For VoIP
					localAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					localAudioManager.setSpeakerphoneOn(false);
				}else{
					localAudioManager.setMode(AudioManager.MODE_IN_CALL);// old mode
				}
				mAudioStatus = true;

	        	// now check volume
	        	int volbt=localAudioManager.getStreamMaxVolume(6);
	        	int savevolume=0;
	        	int perc=0;
	        	savevolume = prefs.getInt("volume",0);
	        	// The saved volume is a percentage of the stream maximum, with integer division:
	        	// 50 with a maximum of 15 gives 750/100 = 7.
	        	perc= savevolume * volbt/100;
	        	
	        	// With no saved value, or one of 85 or more, the stream is set to its maximum.
	        	if(prefs!=null && prefs.contains("volume") && savevolume < 85){
	        		localAudioManager.setStreamVolume(6, perc, 0);}
	        	else{// max volume
	        		localAudioManager.setStreamVolume(6, volbt, 0);
	        	}
	        } catch (Exception e)
			{
				// Any failure leaves the status false and returns false.
				System.out.println("Exception on btStart " + e.getMessage());
	        	mAudioStatus=false;
	        	return result;
	        }
		}// end if voip
		result=mAudioStatus;
		return result;
	}// end start
	
	/**
	 * @param context
	 * @return - result
	 */
	public static boolean streamAudioStop(Context context){// from toggleAudiostatus
			boolean btaudio_NORMAL=false;
			boolean result=false;// return false as defult value
	        SharedPreferences prefs = context.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
	        btaudio_NORMAL = prefs.getBoolean("audiobtnormal", false);
		try{
			// Cleared before anything else, so the status reads false even if the stop calls below
			// fail.
			mAudioStatus = false;
			AudioManager localAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if(localAudioManager==null) {// prevent null pointer exception
				Log.e("---ContextaudioBTstop","null!!!");
			}
			else{
				localAudioManager.setMode(AudioManager.MODE_NORMAL);
				localAudioManager.stopBluetoothSco();
				localAudioManager.setBluetoothScoOn(false);
				if(mBluetoothAdapter!=null && mProfileListener!=null && mBluetoothHeadset!=null) {
					mProfileListener = null;
				}
				// True only when the AudioManager was found and none of the calls threw.
				result=true;
			}
		}catch (Exception e){
			mAudioStatus = false;
		}
		return result;
	}
	
	/**
	 * @param context
	 */
	protected void toggleAudioStatus(Context context) {
		// Decided by the static status, so every instance toggles the same state.
		if(getStatus()==true){
			streamAudioStop(context);
		}else{
			streamAudioStart(context);
		}
	}

}
