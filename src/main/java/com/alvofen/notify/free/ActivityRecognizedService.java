package com.alvofen.notify.free;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * accesso ai dati recuperati dall' app con activity-recognition API
 *
 */
public class ActivityRecognizedService extends IntentService {
	
	/**
	 * Static, so every instance shares it. Vehicle and bicycle branches set it true; still,
	 * running and tilting clear it, as do foot and walking when the walk option is off.
	 */
	static boolean onlyvehicle=false;
	/**
	 * Static like onlyvehicle, since each recognition intent may reach a new instance. Starts
	 * true, so the still branch arms the timer only after a vehicle or bicycle branch has set it
	 * false with autodetect on.
	 */
	static boolean timealready=true;
	CountDownTimer timer;
	
	  /**
	   * The timer runs 300000 ms (five minutes), ticking every second with nothing done per tick;
	   * only onFinish acts.
	   */
	  public ActivityRecognizedService() {
	      super("ActivityRecognizedService");
	      // qui inizializz il timer
	      timer = new CountDownTimer(300000, 1000) {

		     public void onTick(long millisUntilFinished) {
		     }
		     // At expiry Bluetooth is switched off only if both preferences hold "on" and
		     // the still branch armed the timer (timealready true); a vehicle or bicycle cancels it.
		     public void onFinish() {
		    	  SharedPreferences timeron = ActivityRecognizedService.this.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
		          String time = timeron.getString("chkdetecttimerstop",null);
                  String checkautodetect = timeron.getString("checkautodetect",null);
                  // il controllo di time anche controlla se l'autodetect e' attivo
		          if(time!=null && time.contains("on") && timealready==true && checkautodetect != null && checkautodetect.contains("on")){
		        	  // il timer impostato e' scaduto
		        	  // disattiva bluetooth
		        	  ActivityRecognizedService.setBluetooth(false);
		        	  listenerserv.writelog("activityrecserv timer after still OK",ActivityRecognizedService.this);
		          }
		     }
		    };
	  }

	  /**
	   * This constructor creates no timer, so it stays null and every timer step below is
	   * skipped.
	   */
	  public ActivityRecognizedService(String name) {
	    super(name);
	  }

	  @Override
	  protected void onHandleIntent(Intent intent) {
	    // Intents without a recognition result are ignored.
	    if (ActivityRecognitionResult.hasResult(intent)) {
		  ActivityRecognitionResult result = ActivityRecognitionResult
		    .extractResult(intent);
		    handleDetectedActivities(result.getProbableActivities());
		}
	  }

	  /**
	   * Returns true when the adapter is already in the requested state. Otherwise it returns what
	   * enable() or disable() report, and those calls only start the change.
	   */
	  public static boolean setBluetooth(boolean enable) {
            boolean success = false;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean isEnabled = bluetoothAdapter.isEnabled();
            if (enable && !isEnabled) {
                success = bluetoothAdapter.enable();
            }
            else if(!enable && isEnabled) {
                success = bluetoothAdapter.disable();
            }
              else {// Do nothing, the requested state is the same as the current state.
                success = true;
            }

            return success;
	  }

	  // i casi senza break proseguono nel caso successivo quando la confidenza e' bassa
	  private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
	    // Every probable activity is handled in list order, so a later entry can undo an earlier
	    // one, e.g. Bluetooth turned on for a vehicle and off again for walking.
	    for (DetectedActivity activity : probableActivities) {
	      switch (activity.getType()) {
	        // Each break sits inside its confidence check, so a low-confidence activity falls into
	        // the next case and is tested against that case's threshold. Example: IN_VEHICLE at
	        // exactly 70 fails here (> 70) but passes the bicycle branch (>= 70).
	        case DetectedActivity.IN_VEHICLE: {
	          Log.d("---", "Vehicle : " + activity.getConfidence());
	          if (activity.getConfidence() > 70) {
	        	  listenerserv.writelog("activityrecserv Vehicle OK",this);
	        	  onlyvehicle=true;
              	  // --------- attiva bluetooth
                  SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                  String checkautodetect = prefs.getString("checkautodetect",null);
                  if(checkautodetect!=null && checkautodetect.contains("on"))
                  {
	        	  setBluetooth(true);
                  listenerserv.writelog("activityrecognzserv btON vehicle Ok",this);
                  // cancella il timer (per l'autoconnessione)
                		  if(timer!=null)
                		  {
                			  timer.cancel();
                		  }
                	  // Lets the still branch arm the auto-stop timer later.
                	  timealready=false;
                  }//fine if
	          // Breaks whenever confidence is above 70, even with autodetect off.
	          break;
            }// --------chiude if
	        }
	        case DetectedActivity.ON_BICYCLE: {
	          if (activity.getConfidence() >= 70) {
                  onlyvehicle=true;
                  SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                  String checkautodetect = prefs.getString("checkautodetect",null);
                  // ----se e' permessa l'autoconnessione effettua
                  if(checkautodetect!=null && checkautodetect.contains("on"))
                  {
	        	  setBluetooth(true);
                	  if(timer!=null)
				 		 {
				 			  timer.cancel();
				 		 	  timealready=false;
				 		 }
                  }//fine if
	          break;
	          }
	        }
	        case DetectedActivity.ON_FOOT: {
	          if (activity.getConfidence() >= 75) {
                  SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                  String whenwalk = prefs.getString("chkdetectoffwwalk",null);//per autodetect
                  // per disabilitare bt anche quando cammina
                  if(whenwalk!=null && whenwalk.contains("on")) {
                      String checkautodetect = prefs.getString("checkautodetect", null);
                      if (checkautodetect != null && checkautodetect.contains("on")) {
                          setBluetooth(false);
                          listenerserv.writelog("activityrecserv btoff foot", ActivityRecognizedService.this);
                      }//fine if
                      break;
                  }//fine if
                  else{
                      // Without the walk option this falls into RUNNING, where the same confidence
                      // (>= 75) breaks.
                      onlyvehicle=false;
                  }
	          }
	        }
	        case DetectedActivity.RUNNING:
                    if (activity.getConfidence() >= 75) {
                        onlyvehicle = false;
                        break;
                    }
	        // Example: RUNNING at 72 misses this branch (>= 75) and TILTING, then reaches WALKING
	        // (>= 70) and may switch Bluetooth off; STILL and TILTING themselves stop before WALKING.
	        case DetectedActivity.STILL: {
	        	Log.d("---", "Still: " + activity.getConfidence());
	          if (activity.getConfidence() >= 75) {
	        	  listenerserv.writelog("activityrecserv still OK",this);
	        	  SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);//per timer autostop
                String time = prefs.getString("chkdetecttimerstop",null);
                if(time!=null && time.contains("on") && timealready==false){
              	  String checkautodetect = prefs.getString("checkautodetect",null);
              	  if(checkautodetect!=null && checkautodetect.contains("on")) {
                              // Set before starting, so another confident STILL does not restart
                              // the countdown until a vehicle or bicycle detection clears it
                              // again.
                              timealready = true;
		        	  // fa partire il timer
		        	  if (timer != null) {
                  	  // Cancel then start restarts the full five-minute countdown.
                  	  timer.cancel();
                  	  timer.start();
                  }
	        }
                }
	        	onlyvehicle=false;
	        	break;
	        	}
	        }
	        case DetectedActivity.TILTING:
                    if (activity.getConfidence() >= 75) {
                        onlyvehicle = false;
                        break;
                    }
                    if (activity.getType() == DetectedActivity.STILL || activity.getType() == DetectedActivity.TILTING) break;
	        case DetectedActivity.WALKING: {
	          if (activity.getConfidence() >= 70) {
                  SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                  String whenwalk = prefs.getString("chkdetectoffwwalk",null);//per autodetect
                  if(whenwalk!=null && whenwalk.contains("on")) {
                      String checkautodetect = prefs.getString("checkautodetect", null);
                      if (checkautodetect != null && checkautodetect.contains("on")) {
                          setBluetooth(false);
                          listenerserv.writelog("activityrecserv btfalse walking", ActivityRecognizedService.this);
                      }//fine if
                  }//fine if
                  else{
                      onlyvehicle=false;
                  }
	          }
	          break;
	        }
                default:
                  break;
	      }
	    }
	  }
	  
}
