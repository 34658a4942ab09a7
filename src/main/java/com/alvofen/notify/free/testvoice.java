/*
 * Handles voice actions whose intent action contains com.google.android.gms, reading the spoken
 * text from the query extra. A query asking to list or read starts pop with check set to
 * fromplaymessage. On and off words post the shared status notification through
 * start.showNotification and store AllState, the same key start reads at boot.
 */
package com.alvofen.notify.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.SearchView;

public class testvoice extends Activity implements SearchView.OnQueryTextListener{
	
	
	private static final String ACTION_VOICE_SEARCH = "com.google.android.gms.actions.SEARCH_ACTION";

	private String USID;
	private Intent intent;
	private String url;
	String idpaypal="";
	String accgoogle="";
	private static final String KEY_ACCOUNT_NAME = "account_name";
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// With no action or a different action, the activity does nothing.
		if ((getIntent().getAction()!=null)&&(getIntent().getAction().contains("com.google.android.gms"))){
			
		
			String query=  getIntent().getStringExtra("query");
		
			Log.e("---testvoice",query+"");
			// replay the stored messages
			if ((query!=null)&&(query.contains("past")||query.contains("repeat") || query.contains("list")|| query.contains("read"))){

				  // This test does not lowercase the query, unlike the on and off tests below, so
				  // 'Repeat' does not match while 'repeat' does.
				  Intent i = new Intent(this, pop.class);
				  i.putExtra("check", "fromplaymessage");
				  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				  startActivity(i);
				  startService(i);
			}
			
			// The checks are case-insensitive and not exclusive, and "on" counts only as a word, so
			// "list notifications" leaves reading as it is. A query with both "on" and "off" runs
			// both branches and the stored state ends as "off".
			if ((query!=null)&&(query.toLowerCase().matches(".*\\bon\\b.*") || query.toLowerCase().contains("skil")|| query.toLowerCase().contains("start"))){
				
				
					String statonotifica = getResources().getString(R.string.getnotyletturaon);
					int iconstatus=R.drawable.notonn;
					// The title is the app name and a space, without the Auto Bt tag that
					// start.shownotif adds.
					start.showNotification(this, getResources().getString(R.string.app_name)+" ", "", statonotifica,  iconstatus);
					
					SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();		
					// apply writes in the background; the notification above already shows the new
					// state.
					editor.putString("AllState", "on");
					editor.apply();
					
					
					finish();
			}
			// Unlike on, off is a plain substring test, so a query such as 'offline' also switches
			// reading off.
			if ((query!=null)&&(query.toLowerCase().contains("off")|| query.toLowerCase().contains("disable")|| query.toLowerCase().contains("close"))){
				
				
				String statonotifica = getResources().getString(R.string.getletturaoff);
				int iconstatus=R.drawable.notoffn;
				start.showNotification(this, getResources().getString(R.string.app_name)+" ", "", statonotifica,  iconstatus);
				
				SharedPreferences prefs = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();		
				editor.putString("AllState", "off");
				editor.apply();
			
				finish();
					
					
	    }
			
			


		
		
		}
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves the query to the SearchView's default handling.
		return false;
	}
	@Override
	public boolean onQueryTextChange(String newText) {

		return false;
	}



	

}
