/*
 * Lets a user link a purchase to this device. A button opens the pp screen, and tapping the
 * "already" text reveals an order field, a send button and a link to a payments page. Sending
 * resolves an account id: the name of the first Google account, or else a string built from
 * ANDROID_ID. SendPostRequest then reads the field on the UI thread and posts the Base64 id and
 * the cleaned order as a form in the background. On a reply containing "---" it saves the same
 * encoded id under "ID" in "preferenze", opens menuactivity with purch=ok and closes.
 */
package com.alvofen.notify.free;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class inap  extends Activity  {
	
	  static final String TAG = "TestInApp";

	  static final String SKU_PREMIUM = "com.voice.full";
	  static final String SKU_GAS = "gas";
	  static final String SKU_INFINITE_GAS = "infinite_gas";

	  static final int RC_REQUEST = 10001;

	  static int[] TANK_RES_IDS = { R.drawable.autobtn, R.drawable.car, 
	      R.drawable.carscreen, R.drawable.ilettn, R.drawable.iconbt};

	  static final int TANK_MAX = 4;

	  int mTank;

	  boolean mIsPremium = false;

	  boolean mSubscribedToInfiniteGas = false;
	
         /**
          * Account id used by the request; set by getid, which both the send button and
          * doInBackground call, so it is recomputed right before each post.
          */
         private String accid;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.testiap);
        Button button = (Button) findViewById(R.id.button1);

	    button.setOnClickListener( new View.OnClickListener() {
		  public void onClick(View v) {
				Intent intentClick = new Intent(inap.this, pp.class);
				startActivity(intentClick);
				 Toast.makeText(getBaseContext(),"Loading...", Toast.LENGTH_LONG).show();
	        }
	    });

	    
        final TextView alreadytext = (TextView) findViewById(R.id.textalready);

        // Makes the send button, info text, order link and id field visible; nothing in this class
        // hides them again.
        alreadytext.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	
        	Button buttonsend = (Button) findViewById(R.id.buttonsend);
        	TextView infotext = (TextView) findViewById(R.id.textViewinfo);
        	TextView textorder = (TextView) findViewById(R.id.textgotoorder);
    	    EditText editText = (EditText) findViewById(R.id.editenterid);
    	    
                buttonsend.setVisibility(View.VISIBLE);
                infotext.setVisibility(View.VISIBLE);
                textorder.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);

        }
        });
        
        
        final Button buttonsend = (Button) findViewById(R.id.buttonsend);
        // Each execute() needs a new SendPostRequest, since an AsyncTask instance can run only
        // once.
        buttonsend.setOnClickListener(new View.OnClickListener() {

           public void onClick(View v) {
       
        	   getid();
        	    new SendPostRequest().execute();
          
        }
        });

        
        
        final TextView  textorder = (TextView) findViewById(R.id.textgotoorder);

        textorder.setOnClickListener(new View.OnClickListener() {
           public void onClick(View viewIn) {
        	   // Any failure to start a viewer for the payments page, such as no app handling the
        	   // link, is swallowed without feedback.
        	   try
        	   {
        	       Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.google.com/payments/home#oneTimePurchase"));
        	       startActivity(intent);
        	   }
        	   catch(Exception e) {
        	    
        	   }
        }
        });

	}


/**
 * Starts from the fallback "NoAcc: id" followed by ANDROID_ID and replaces it with the name of the
 * first account of type com.google (case ignored) that AccountManager lists; with no such account
 * the fallback stays.
 */
public void getid(){
	accid = "NoAcc: id"+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE); 
	  Account[] list = manager.getAccounts();
	  // use the first Google account, if any
	  for(Account account: list) {
	        if(account.type.equalsIgnoreCase("com.google")) {
	            accid = account.name;
	            break;
	        }
	  }
}

public void speak(){
}
private static final int MY_DATA_CHECK_CODE = 1234;

/**
 * Work is split across threads: onPreExecute reads the order field on the UI thread,
 * doInBackground does the network work, and onPostExecute acts on the reply back on the UI thread.
 * Data passes between them only through orderstring and the returned string.
 */
public class SendPostRequest extends AsyncTask<String, Void, String> {
    private String orderstring;

    protected void onPreExecute(){
   	  
   	 EditText editText = (EditText) findViewById(R.id.editenterid);
   	 String textInput = editText.getText().toString(); 
	 // Removes every dash, then trims the outer spaces: " 12-34-56 " becomes "123456"; spaces
	 // inside the text stay.
	 orderstring = textInput.replaceAll("-", "").trim();
    }

    protected String doInBackground(String... arg0) {

        try{

            // Recomputes accid on this worker thread right before it is encoded.
            getid();

            URL url = new URL("http://server.example/voice/change.php");

            JSONObject postDataParams = new JSONObject();
            
            			try {
			
			// Flag 0 is Base64.DEFAULT, the same encoding onPostExecute uses for the saved "ID",
			// so the posted and stored values match.
			byte[] data = Base64.encode(accid.getBytes("UTF-8"), 0);
			String accide = new String(data, "UTF-8");
			postDataParams.put("idacc", accide.toString());
			Log.e("---idacc" , accide.toString());

			 postDataParams.put("order", orderstring);
			 Log.e("---order" , orderstring);
			} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			}

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read waits are each capped at 15 s; a timeout surfaces as an exception
            // and ends in the catch below.
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be written and closed before getResponseCode, which completes the
            // request and reads the status.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();

            // Only status 200 yields the body; any other code returns "false : " plus the number,
            // for example "false : 404".
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader in=new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));

                // readLine drops line breaks, so a multi-line reply is joined into a single
                // string.
                StringBuffer sb = new StringBuffer("");
                String line="";

                while((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();
                return sb.toString();

            }
            else {
                return new String("false : "+responseCode);
            }
        }
        catch(Exception e){
            // Every failure, such as a refused connection or a timeout, also becomes a string, so
            // onPostExecute never receives null; a null message reads "Exception: null".
            return new String("Exception: " + e.getMessage());
        }

    }

    /**
     * Acts on substrings, not exact values: "---" anywhere counts as success, "err" anywhere shows
     * the error toast, and both checks run. A result with neither, such as "false : 404", changes
     * nothing on screen.
     */
    @Override
    protected void onPostExecute(String result) {

    	   Log.e("---result" , result.toString());
    	
    	 if (result.toString().contains("---")){
    		 
    	     Intent intentClick = new Intent(inap.this, menuactivity.class);
    	     intentClick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	     intentClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	     intentClick.putExtra("purch", "ok");
    	     startActivity(intentClick);
   		     Toast.makeText(getBaseContext(), "Ok! ", Toast.LENGTH_LONG).show();
   		     
   		     //save encoded account id to shared preferences
   		    try {
			// Encodes accid the same way as the posted idacc; apply() writes asynchronously, so
			// finish() below does not wait for the disk.
			byte[] data = Base64.encode(accid.getBytes("UTF-8"), 0);
			String accide = new String(data, "UTF-8");
   		    SharedPreferences saveid = getSharedPreferences("preferenze", Activity.MODE_PRIVATE);
   		    SharedPreferences.Editor editor = saveid.edit();
   		    editor.putString("ID",accide.toString() );
   		    editor.apply();
   		 } catch (UnsupportedEncodingException e) {
   			e.printStackTrace();
   		 } 
   		    finish();
    		 
    	 
    	 }
    	 
    	 if (result.toString().contains("err")){
    		 Toast.makeText(getBaseContext(), "Error code", Toast.LENGTH_LONG).show();
    	 }
    }
}

/**
 * Joins the JSON entries into a form-encoded body in the order keys() yields them, with '&' only
 * between pairs. Keys and values pass through URLEncoder, so {order: "AB 1"} becomes "order=AB+1".
 * An empty object gives an empty string.
 */
public String getPostDataString(JSONObject params) throws Exception {

    StringBuilder result = new StringBuilder();
    boolean first = true;

    Iterator<String> itr = params.keys();

    while(itr.hasNext()){

        String key= itr.next();
        Object value = params.get(key);

        if (first)
            first = false;
        else
            result.append("&");

        result.append(URLEncoder.encode(key, "UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(value.toString(), "UTF-8"));

    }
    return result.toString();
}
}
