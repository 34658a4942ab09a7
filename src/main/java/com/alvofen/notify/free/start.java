/*
 * Reacts to the boot broadcast by restarting vehicle detection when it is enabled and reposting
 * the app's status notification. All state comes from the private preferences file preferenze:
 * onlyvehicle and checkautodetect decide whether vehicleservice starts, AllState picks the on or
 * off look, and checkautodetect adds an Auto Bt tag to the title. onReceive stores its context in
 * savecontext, which shownotif then reads, so shownotif works only after onReceive.
 * showNotification is static and is also called from elsewhere to repost the same notification
 * with ON and OFF buttons.
 */
package com.alvofen.notify.free;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

public class start extends BroadcastReceiver 
{
	/**
	 * Set on each onReceive and read by shownotif; null until the first broadcast arrives.
	 */
	private Context savecontext;
	private String textautobt,onlyvehicle,checkautodetect;
	private PackageManager packageManager = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	savecontext= context;
    	
    String action = intent.getAction();	
    	
    // Only the boot broadcast does anything; any other action is ignored.
    if (action.equals("android.intent.action.BOOT_COMPLETED")) 
    { 
    	Intent service = new Intent(context, menuactivity.class);
    	service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	service.putExtra("check", "fromstart");
    	SharedPreferences prefs = savecontext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
    	
    	checkautodetect = prefs.getString("checkautodetect", null);	
    	onlyvehicle = prefs.getString("onlyvehicle", null);	
    	
    	// Either flag is enough; both are substring checks, and null counts as off. For example,
    	// onlyvehicle null with checkautodetect on still starts the service.
    	if ((onlyvehicle!=null && onlyvehicle.contains("on"))||(checkautodetect!=null && checkautodetect.contains("on"))){
        	Intent i = new Intent(savecontext, vehicleservice.class);
        	savecontext.startService(i);
    	}	
    	
    shownotif(); 
    
    } 
    }    
    
    
    public void shownotif() 
    {
    	
    	SharedPreferences prefs = savecontext.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
    	
    	String checktw = prefs.getString("checktw", null);	
    	String checkfb = prefs.getString("checkfb", null);	
    	String checkfbmess = prefs.getString("checkfbmess", null);
    	String checkgm = prefs.getString("checkgm", null);	
    	String checkwhats = prefs.getString("checkwhats", null);
    	String checkcalend = prefs.getString("checkcalend", null);
    	String checkomes = prefs.getString("autoread", null);
    	String checkhg = prefs.getString("checkhg", null);
    	String checktg = prefs.getString("checktg", null);
    	String checkviber = prefs.getString("viber", null);
    	String incall = prefs.getString("checkincall", null);	
    	String connectedonly = prefs.getString("connonly", null);
    	String audiobluetooth = prefs.getString("audiobluetooth", null);
    	
    	
    	
    	String AllState = prefs.getString("AllState", null);

    	String testonotifica="";
     	String statonotifica ="";
     	int iconstatus;
    		
    	checkautodetect = prefs.getString("checkautodetect", null);	
		// Only a stored value containing off selects the off look; null, as before any value is
		// saved, or any other value shows the on look.
		if (AllState!=null && AllState.contains("off")){
	 		//se spento
	 		if ((checkautodetect!=null && checkautodetect.contains("on"))){
	         	textautobt="Auto Bt";}else{
	 			textautobt="";
	 		}
	 		statonotifica = savecontext.getResources().getString(R.string.getletturaoff);
	    	testonotifica = "";
	    	iconstatus=R.drawable.notoffn;
	    	showNotification(savecontext, savecontext.getResources().getString(R.string.app_name)+" "+textautobt, testonotifica, statonotifica,  iconstatus);
	 		
	 	   }else{

		    	//se è acceso!!!
			 	if ((checkautodetect!=null && checkautodetect.contains("on"))){
		         	textautobt="Auto Bt";}else{
		 			textautobt="";
		 		}
		    	statonotifica = savecontext.getResources().getString(R.string.getnotyletturaon);
		    	iconstatus=R.drawable.notonn;
		    	showNotification(savecontext, savecontext.getResources().getString(R.string.app_name)+" "+textautobt, testonotifica, statonotifica,  iconstatus);
		    	
	 	   
	 	   }//all state ON_OFF  	
    	
     }	
	
     /**
      * Posts the status notification, with content as the title, status as the text and lastupdate
      * as the subtext. It is posted with ID 0, so each call replaces the previous status
      * notification.
      */
     public static void showNotification(Context ctx, String content, String lastupdate, String status, int statusicon) 
     {
     	
     	// PRIORITY_MAX is the highest level, and setAutoCancel(false) keeps the notification after a
     	// tap.
     	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(statusicon).setContentTitle(content).setAutoCancel(false).setContentText(status).setPriority(NotificationCompat.PRIORITY_MAX).setSubText(lastupdate);
	   	   		
        	 
 			//on btn
 			Intent onrec= new Intent(ctx,getnotify.class).setPackage(ctx.getPackageName());
 			onrec.setAction("AllOn");
 			onrec.putExtra("action", "AllOn");  
 			// Separate request codes keep the ON and OFF PendingIntents apart; FLAG_UPDATE_CURRENT
 			// refreshes the extras of an existing one.
 			PendingIntent onbtn = PendingIntent.getBroadcast(ctx,3120,onrec,PendingIntent.FLAG_UPDATE_CURRENT);
 			mBuilder.addAction(R.drawable.notifyturnon,"ON",onbtn);
 			
 			//off btn
 			Intent offrec= new Intent(ctx,getnotify.class).setPackage(ctx.getPackageName());
 			offrec.setAction("AllOff");
 			offrec.putExtra("action", "AllOff");  
 			PendingIntent offbtn = PendingIntent.getBroadcast(ctx,3591,offrec,PendingIntent.FLAG_UPDATE_CURRENT);
 			mBuilder.addAction(R.drawable.notifyturnoff,"OFF",offbtn);
     	    
//menuactivity
 			
    		Intent notificationIntent = new Intent(ctx, menuactivity.class);
    		// setFlags replaces all flags and addFlags adds to them, so the intent carries both
    		// CLEAR_TASK and NEW_TASK and opens menuactivity as a fresh task.
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
    		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching this intent and creates
    		// a new one.
    		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    		mBuilder.setContentIntent(contentIntent);
    		
    		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    		mNotificationManager.notify(0, mBuilder.build());   		
     	
     }	

    
    
    
}
