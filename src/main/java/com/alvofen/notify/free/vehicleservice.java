/*
 * Runs vehicle detection while either the checkautodetect or the onlyvehicle preference contains
 * on. onCreate checks both flags, then either connects a GoogleApiClient for activity recognition
 * and posts notification 98643, or stops the service. Once connected, onConnected requests
 * activity updates delivered to ActivityRecognizedService through pendingIntent. onDestroy later
 * uses the same pendingIntent to remove those updates before disconnecting and clearing the
 * notification. A failed connection stops the service.
 */
package com.alvofen.notify.free;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class vehicleservice extends Service implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener  {

	private final String TAG = getClass().getSimpleName();
    
    private Handler mServiceHandler;
    private Looper mServiceLooper;

    private boolean mIsConnected = false;
    private HelperClass mHelperInstance;
    
    private boolean mCmd;
    public GoogleApiClient mApiClient;
    private PendingIntent mPendingIntent;
	
    private PendingIntent pendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        
    	SharedPreferences settings = getSharedPreferences("preferenze",Context.MODE_PRIVATE);

    	String checkautodetect = settings.getString("checkautodetect", null);
    	String checkonly = settings.getString("onlyvehicle", null);

        // The flags are read only here, when the service is created; later startService calls
        // reach only onStartCommand, which does not read them again.
        if (((checkautodetect!=null) && (checkautodetect.contains("on")))||((checkonly!=null) && (checkonly.contains("on")))){    
    	
            mApiClient = new GoogleApiClient.Builder(this).addApi(ActivityRecognition.API)
            .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
              
            mApiClient.connect(); 
    		
    		shownotify();
    		
        }else{
        
            if (mApiClient != null && mApiClient.isConnected()) {
                if (pendingIntent != null) {
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mApiClient, pendingIntent);
                    mApiClient.disconnect();
                    removenotif();
                }
            }
              
        	// With neither flag on, the service ends straight away.
        	stopSelf();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // checks the flags again.
        return Service.START_STICKY;
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// No detection without a connection, so the service stops; onDestroy clears its notification.
		stopSelf();
	}


	@Override
	public void onConnected(Bundle bundle) {
        Intent intent = new Intent(this, ActivityRecognizedService.class);
          // Kept in a field so onDestroy can remove the same updates; FLAG_UPDATE_CURRENT reuses a
          // matching PendingIntent.
          pendingIntent = PendingIntent.getService(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // An interval of 0 ms asks for updates as often as the platform will deliver them.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mApiClient, 0, pendingIntent);
          
        listenerserv.writelog("vehicleserv connected OK",this);
	}
	
	private String text;
    private void shownotify() {

        Intent notificationIntent = new Intent(this, menuactivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        
		NotificationManager mNotificationManager=(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
	    
	    SharedPreferences settings = getSharedPreferences("preferenze",Context.MODE_PRIVATE);

    	String checkautodetect = settings.getString("checkautodetect", null);
    	String checkonly = settings.getString("onlyvehicle", null);

    	// text is built from the flags; with both on it holds two lines, 'Auto Enable Bluetooth'
    	// then 'Auto Enabled without bluetooth'. It starts null because shownotify is called only
    	// from onCreate.
    	if ((checkautodetect!=null) && (checkautodetect.contains("on"))){
        	text="Auto Enable Bluetooth";
    	}
    	if ((checkonly!=null) && (checkonly.contains("on"))){
        	if (text!=null){
        		text+="\nAuto Enabled without bluetooth";
        	}else{
        		text="Auto Enabled without bluetooth";
        		
        	}
    	}
    	
	    builder.setContentTitle("Detect Vehicle: On")
	    .setSmallIcon(R.drawable.car)
	    .setContentIntent(contentIntent)
	    .setContentText(text);

	    int notificationID;
	    
	    // This second setContentTitle replaces the first, so the posted title is Auto-Detect...
	    builder.setContentTitle("Auto-Detect...")
	    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(false);
	    // Must match the ID cancelled in removenotif.
	    notificationID = 98643;
	    
	    
	    mNotificationManager.notify(notificationID, builder.build());
	}
	

	@Override
	public void onConnectionSuspended(int cause) {
        // The notification is cleared while the connection is suspended, and onConnected does not
        // post it again after reconnecting.
        mApiClient.reconnect();
        removenotif();
        
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are removed only while connected, and only after onConnected has stored
		// pendingIntent.
		if (mApiClient != null && mApiClient.isConnected()) {
			if (pendingIntent != null) {
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mApiClient, pendingIntent);
			}
		}	       
		// Disconnects and clears the notification in every case, also while still connecting or
		// after a failed connection.
		if (mApiClient != null) {
			mApiClient.disconnect();
		}
		removenotif();
	}
	
	public void removenotif() {
		
		NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	    // This is the ID shownotify posts, so only this service's notification is cleared, not the
	    // status notification with ID 0.
	    mNotificationManager.cancel(98643);
	    
	}

	public void onDisconnected() {
	    removenotif();			
	}
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {

			super(looper);

		}


		@Override

		public void handleMessage(Message msg) {

		}

	}


	
}
