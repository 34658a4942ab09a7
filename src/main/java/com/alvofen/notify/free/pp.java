/*
 * Shows a PayPal donation page in a WebView, tagged with an identifier for this device's user, and
 * offers to mail the page link to that user. onCreate first calls getid to fill USID, then appends
 * USID to the base URL for both the page load and the mail body. The WebView client reveals the
 * mail button when a page finishes loading.
 */
package com.alvofen.notify.free;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class pp extends Activity {
	
	String idpaypal="";
	String accgoogle="";
	private String url;
	private static final String KEY_ACCOUNT_NAME = "account_name";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wv);

		// Must run first, because the page load and the click handler both read USID, and a null
		// USID would fail in toString on click.
		getid();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		}
			
		
		// Ends with an empty custom= parameter that appending USID fills; the value is
		// concatenated without URL encoding.
		url ="https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PLACEHOLDER_BUTTON_ID&custom="; 
		
		Button button = (Button) findViewById(R.id.buttontomail);
		button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	// Only an identifier containing '@', such as a Google account name, becomes the
	        	// recipient; anything else shows the toast.
	        	if(USID.toString().contains("@")){
	        	
		        	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + USID));
		            intent.putExtra(Intent.EXTRA_SUBJECT, "Donazione App - Donate App");
		            intent.putExtra(Intent.EXTRA_TEXT, url+USID);

		            pp.this.startActivity(Intent.createChooser(intent, "Mail:"));
		            
	        	}else{
	        		Toast.makeText(pp.this, "No mail found! check permission setting!", Toast.LENGTH_LONG).show();
	        	}
	        }
	    });

		
		
		
		
		WebViewClient webClient = new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				// Runs after every finished page, including links and redirects, so the button
				// stays visible once shown.
				Button button = (Button) findViewById(R.id.buttontomail);
				button.setVisibility(View.VISIBLE);
				
			}

		};		

		
		
		
		
		 
		WebView mWebView = (WebView)findViewById(R.id.webView1);
		
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
    	
		
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		
		 mWebView.setWebViewClient(webClient);
		 mWebView.loadUrl(url+USID);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Back finishes the activity; false is returned for every key, so no key press is reported
	    // as handled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	       	finish();
	    }
	    return false;
	} 
	
	
	
	private String USID;
	public void getid(){
		
		USID = "NoAcc: id" + Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID); 
		
    	AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE); 
    	Account[] list = manager.getAccounts();
    	String accountName = null;
    	    for(Account account: list) 
    	   {
    	        if(account.type.equalsIgnoreCase("com.google")) 
    	       {
    	            accountName = account.name;
    	            USID = accountName;
    	            break;
        	    }
    	   }		
	}


}
