/*
 * Lists the bonded Bluetooth devices as "name address" rows and lets the user toggle each one in
 * the "save" preferences, where the key is the row text and the value is empty. Rows whose key is
 * already saved show a "-> " prefix. A tap on an unmarked row adds its key, a tap on a marked row
 * removes it, and either way the activity restarts so the list is rebuilt from the preferences.
 * Back opens menuactivity.
 */
package com.alvofen.notify.free;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class pairedbt extends Activity {
  private BluetoothAdapter mBluetoothAdapter;
  private ListView listView;
  private Set<BluetoothDevice> pairedDevices;

	/**
	 * Row texts in the order getBondedDevices returns them; built fresh on each onCreate.
	 */
	private ArrayList<String> mDeviceList = new ArrayList<String>();
	  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //Get the design from XML file
    setContentView(R.layout.pairedbtxml);

    //Initialize the ListView
    listView = (ListView) findViewById(R.id.listView);

    //Initinalize bluetooth adapter
     mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    //check bluetooth is available
    
    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
    		    // A missing or disabled adapter only shows this toast; with no adapter
    		    // pairedDevices stays null and the list stays empty.
    		    Toast.makeText(this, "BLUETOOTH OFF!", Toast.LENGTH_LONG).show();
    }

    //set pairedDevices to bonded devices
    if (mBluetoothAdapter != null){
    	pairedDevices = mBluetoothAdapter.getBondedDevices();
    }
    //put each device into the adapter, marking the saved ones

       if (pairedDevices != null && pairedDevices.size() > 0) {
           for (BluetoothDevice device : pairedDevices) {
           	
           		String deviceBTName = device.getName(); 	
       	        String deviceAddress = device.getAddress();

       	    	 SharedPreferences pref = getSharedPreferences("save", Activity.MODE_PRIVATE);
       	    	  // A device is marked when "save" holds name + " " + address, which equals its
       	    	  // unmarked row text; name N and address A give row "N A", saved as "N A", then
       	    	  // shown as "-> N A".
       	    	  if (pref != null && pref.contains(device.getName()+" "+device.getAddress())){
       	        deviceBTName = "-> "+ deviceBTName;
       	    	  }
       	    	  
           	       mDeviceList.add(deviceBTName + " " + deviceAddress);
           	       listView.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, mDeviceList));
           }
       }
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	   // Starts at 0 with each new listener, and the activity restarts after every tap, so the
    	   // blue test below reflects only the tapped row's background.
    	   private int colorId = 0;
    	   
   	   @Override
     public void onItemClick(
 			final AdapterView<?> parent, 
 			View view, 
 			int position, 
 			long id)
 	 {
		         ColorDrawable buttonColor = (ColorDrawable) view.getBackground();
                  if(buttonColor != null){
                    colorId = buttonColor.getColor();
                      }
                  // Adds when the row is neither blue nor marked; any row text containing '>'
                  // counts as marked, including a device name that itself contains '>'.
                  if (colorId != Color.BLUE && !parent.getItemAtPosition(position).toString().contains(">")) {
                	 //file preferences save
               	       
               	       if (!parent.getItemAtPosition(position).toString().contains(">")){
                         view.setBackgroundColor(Color.BLUE);}
                         
                         String toast = "Add: " + parent.getItemAtPosition(position).toString(); 
                         
                         Toast.makeText(pairedbt.this, toast, Toast.LENGTH_SHORT).show();
            		   
                       SharedPreferences.Editor editor = getSharedPreferences("save", Activity.MODE_PRIVATE).edit();
                       // The presence of the key marks the device; the empty value is never read.
                       editor.putString(parent.getItemAtPosition(position).toString(),""); // Storing string
                       editor.apply(); // save the changes
                       
                       //update activity
               	       Intent intent = getIntent();
               	       // Restarting with the same intent reruns onCreate, which rebuilds the rows
               	       // with the new mark.
               	       finish();
               	       startActivity(intent);
                         
                  }
                  else {
                		 //file preferences save
                	      view.setBackgroundColor(Color.TRANSPARENT);
                    	  String toast = "Removed: " + parent.getItemAtPosition(position).toString(); 
                          
                          Toast.makeText(pairedbt.this, toast, Toast.LENGTH_SHORT).show();
                	      
                          SharedPreferences preferences = getSharedPreferences("save", Activity.MODE_PRIVATE);

                         SharedPreferences.Editor editor = preferences.edit();

                         // Stripping "-> " recovers the saved key, for example "-> N A" becomes "N
                         // A"; removing a key that is absent changes nothing.
                         editor.remove(parent.getItemAtPosition(position).toString().replaceAll("-> ", "")); // Removing string
                         editor.apply(); // save the changes
                          
                         //update activity
                  	       Intent intent = getIntent();
                  	       finish();
                  	       startActivity(intent);
                  	       
                }   
           }

 	 	
   });
 }
	 

  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back opens menuactivity and finishes this screen; super still receives the key afterwards.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
    	  
    	Intent intentClick = new Intent(pairedbt.this, menuactivity.class);
	    startActivity(intentClick);
		finish(); 
          
      }
      return super.onKeyDown(keyCode, event);
  }


  @Override
  protected void onDestroy() {
      super.onDestroy(); 
  }
  
  

}
