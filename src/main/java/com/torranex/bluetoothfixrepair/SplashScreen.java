/*
 * Runs the root and Bluetooth-folder checks on a background thread before the main screen. Each
 * check that passes adds one to a counter, and each failure posts a closing dialog to the UI
 * thread. Once both checks pass, the main activity starts and this splash finishes.
 */
package com.torranex.bluetoothfixrepair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class SplashScreen extends Activity {
	private static final String TAG = "SplashScreen.java";
	final ShellCommand cmd = new ShellCommand();
	
	/**
	 * The su check adds one and the first settings folder found adds one, so 2 is reached only
	 * when both pass. For example, with su working, bluetoothd absent and hcid present, the count
	 * is 1 + 1 = 2.
	 */
	int conditionCounter = 0;
	int conditionsRequired = 2;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Set this to turn off/away from the status bar and go fullscreen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     
	    setContentView(R.layout.splashscreen);
	
	    Handler h = new Handler();
	    
	    Thread welcomeThread = new Thread() {
	    	 @Override
	    	 public void run() {
	    		 try {
	    			 super.run();
	    			 
	    			 // Root access and a Bluetooth settings folder are both required
	    			 if(cmd.canSU() == false)
	    				 h.post(() -> exitMsgBox("Sorry, you need to ROOT your phone first!\n\nI'm sure you can find all the info you need to root your phone by going to http://forum.xda-developers.com\n\nAfter that, install the 'SuperUser' application.\n\nThank you.\n\nDevon"));
	    			 else {
	    				 conditionCounter++;
	    				 File theDir = new File("/data/misc/bluetoothd");
	    				 
	    				 if (theDir.exists()) {
	    					 conditionCounter++;
	    				 }
	    				 else {
		    				 // hcid is tried only when bluetoothd is absent, the same order
		    				 // getBTDir uses when it picks the folder to delete.
		    				 File hcidDir = new File("/data/misc/hcid/");
		    				 
		    				 if (hcidDir.exists()) {
		    					 conditionCounter++;
		    				 }
		    				 else
		    					 h.post(() -> exitMsgBox("Sorry, this application can't find your Bluetooth settings folder on this device.\n\nPlease email devon.support@mail.example with your Phone model and optionally ROM version. Hopefully i'll fix this in the next version.\n\nThank you.\nDevon"));		    				 
	    				 }
	    			 }
	    		 }
	    		 catch (Exception e) {
	    			 Log.e(TAG, "Error: " + e);
	    		 }
	    		 finally {
	    			 // Because this runs even after an exception, the launch depends only on the
	    			 // counter; a throw before both increments leaves it below 2, so nothing
	    			 // starts.
	    			 if(conditionCounter >= conditionsRequired) {
	    				 startActivity(new Intent(SplashScreen.this, BluetoothFixRepair.class));
	    				 finish();
	    			 }
	    		 }
	    	 }
	    };
	    
	    // The root check waits on su, so it runs on its own thread; its dialogs are posted back to
	    // the UI thread through h.
	    welcomeThread.start();
	}
	 
	 /**
	  * Pressing Ok ends this activity, so a failed check stops at the dialog instead of reaching
	  * the main screen.
	  */
	 private void exitMsgBox(String msg) {
	     AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	     alertbox.setMessage(msg);
	     alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface arg0, int arg1) {
	    		 finish();
	    	 }
	     });
	     alertbox.show();
	 }
}
