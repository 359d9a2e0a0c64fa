package com.torranex.bluetoothfixrepair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.List;

public class BluetoothFixRepair extends Activity {
	
	static final int menuAbout = 0;
	static final int menuBuyUnlocker = 1;
	static final int menuExit = 2;
	static final int menuWhat = 3;
	static final int menuFeed = 4;
	
	AlertDialog.Builder dialogBuilder = null;
	
	final ShellCommand cmd = new ShellCommand();
	
	private boolean robotSpeak = false;
	private boolean isUnlocked = false;
	
	int changeTaskNo = 0;
	Handler taskHandler = new Handler();
	Runnable changeTasks = null;
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // isUnlocked is already set in onCreate before the menu is built, so the buy item appears
	    // only while locked.
	    if(isUnlocked == false)
	    	menu.add(Menu.NONE, menuBuyUnlocker, Menu.NONE, "Buy Unlocker");
	    menu.add(Menu.NONE, menuWhat, Menu.NONE, getString(R.string.menuWhat));
    	menu.add(Menu.NONE, menuFeed, Menu.NONE, getString(R.string.menuFeedback));
	    menu.add(Menu.NONE, menuAbout, Menu.NONE, getString(R.string.menuAbout));
    	menu.add(Menu.NONE, menuExit, Menu.NONE, getString(R.string.menuExit));
        return true;
	}
	  
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	         case menuAbout:
	             startActivity(new Intent(this, AboutScreen.class));
	             break;
	         case menuExit:
	         {
	        	 // Stops the repeating robot and piggy task so it does not keep posting after
	        	 // exit.
	        	 taskHandler.removeCallbacks(changeTasks);
	        	 if(!isUnlocked)
	        		 exitMsgBox(getString(R.string.btnExit_txt));
	        	 else
	        		 finish();
	             break;
	         }
	         case menuBuyUnlocker:
	         {
	        	 Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torranex.bluetoothfixrepairdonate"));
	        	 startActivity(marketIntent);
	             break;
	         }
	         case menuWhat:
	        	 startActivity(new Intent(this, WhatsthisScreen.class));
	        	 break;
	         case menuFeed:
	        	 startActivity(new Intent(this, FeedbackScreen.class));
	    	     break;
	     }
	     return false;
	}
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);		
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);    
	    // Set this to turn off/away from the status bar and go fullscreen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);    
	    setContentView(R.layout.main);
	     
	    // Check for the unlocker package, if found remove the donate
	    isUnlocked = isUnlockerInstalled();
	    
	    // Initialize animations
	    Animation animFadeIn = new AlphaAnimation(1f, .3f);
	    ImageView imgRobot = (ImageView) findViewById(R.id.imgBluetooth);
	    startRobotAnimation(imgRobot, animFadeIn);
	    
	    // Initialize animations for the piggy bank
	    AnimationSet animSet = new AnimationSet(false);
	    ImageView imgDonate = (ImageView) findViewById(R.id.imgDonate);
	    startPigAnimation(imgDonate, animSet);
	    
	    // Shows the unlocked image, or the no-credits image once the free run is used. Otherwise
	    // the layout's default image stays.
	    if(isUnlocked)
	    	imgDonate.setImageResource(R.drawable.unlockerdetected);
	    else
	    	if(hasRunOnce())
	    		imgDonate.setImageResource(R.drawable.nocreditsleft);
	    
	    // Periodically shake the piggy bank and toggle the robot between speaking and silent
	    changeTasks = new Runnable(){
			@Override
			public void run(){
				// Only the piggy shake is conditional; the robot toggle below runs on every pass.
				// When unlocked the set is empty, so the shake does nothing.
				changeTaskNo++;
				if(changeTaskNo == 1 || changeTaskNo % 5 == 0)
	    			imgDonate.startAnimation(animSet);
	    			if(robotSpeak) {
						// Put robot to sleep
	    				robotSpeak = false;
	    				imgRobot.setImageResource(R.drawable.robot_shutup);
	    				imgRobot.startAnimation(animFadeIn);
	    				// The silent phase lasts 4250 ms and the speaking phase 1000 ms, so one
	    				// full cycle takes 5250 ms.
	    				taskHandler.postDelayed(this, 4250);
			    	}
			    	else {
			    		// Wake the robot
			    		robotSpeak = true;
			    		imgRobot.setImageResource(R.drawable.robot_speak);
			    		taskHandler.postDelayed(this, 1000);
			    	}
			}
	    };    
	    
	    // The first pass comes after the robot's 4 s opening fade has finished.
	    taskHandler.postDelayed(changeTasks, 4250);
	    
	    // Create the adView and load the advert into our screen
	    AdView adView = (AdView)findViewById(R.id.ad);
	    
	    // See if we should hide the advert or show
	    if(isUnlocked == false) {
	    	// Add adverts
	    	adView.loadAd(new AdRequest());
	    	adView.setFocusable(true);
	    	adView.bringToFront();
	    }
	    else {
	    	adView.setVisibility(View.GONE);
	    	
	    }
	    
	    // Initialize dialog builder
	    dialogBuilder = new AlertDialog.Builder(this);
	        
	    imgDonate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isUnlocked == false) {
					// The builder is shared with clickedOnRobot. Message and buttons are set again
					// on every show so the other dialog's settings are overwritten.
					dialogBuilder.setMessage(getString(R.string.dialogBuy))
		       					 .setPositiveButton("Yes", piggyClickListener)
		       					 .setNegativeButton("Not now", piggyClickListener)
		       					 .show();
				}										
			}});
	    
	    // Notify the user that the application has been loaded
	    toastBox(getString(R.string.toastLoad));
	 }
	
	DialogInterface.OnClickListener clickedYESonRobot = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        // The "No" button shares this listener, but only BUTTON_POSITIVE acts, so "No" just
	        // dismisses the dialog.
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            // The codes come from doTheFix: 0 locked, 1 removal failed, 2 removed. Codes 1 and
	            // 2 close the activity when the dialog is dismissed.
	            switch(doTheFix()) {
	            case 0:
	            	msgBox(getString(R.string.msgboxLocked));
	            	break;
	            case 1:
	            	exitMsgBox(getString(R.string.msgboxAlready));
	            	break;
	            case 2:
	            	exitMsgBox(getString(R.string.msgboxFixOk));
	            	break;
	            }
	            break;
	        }
	    }
	};
	  
	DialogInterface.OnClickListener piggyClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	toastBox("Thank you...");
	        	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torranex.bluetoothfixrepairdonate"));
	        	startActivity(marketIntent);
	            break;
	        }
	    }
	};

	
	private void startPigAnimation(ImageView imgDonate, AnimationSet animSet) {
		// Moves are added only when locked; when unlocked the set stays empty.
		if(isUnlocked == false) {
			// Initialize animation
			Animation animTremeliques_1 = new TranslateAnimation(Animation.ABSOLUTE, 1f, Animation.ABSOLUTE, 1f, Animation.ABSOLUTE, 1f, Animation.ABSOLUTE, 4f);
			Animation animTremeliques_2 = new TranslateAnimation(Animation.ABSOLUTE, 1f, Animation.ABSOLUTE, 4f, Animation.ABSOLUTE, 1f, Animation.ABSOLUTE, 1f);
	    
			// Set duration and repeat properties
			animTremeliques_1.setDuration(30);
			animTremeliques_1.setRepeatCount(60);
			animTremeliques_1.setRepeatMode(Animation.REVERSE);

			animTremeliques_2.setDuration(60);
			animTremeliques_2.setRepeatCount(30);
			animTremeliques_2.setRepeatMode(Animation.REVERSE);

			// Add animations to an animation set
			animSet.addAnimation(animTremeliques_1);
			animSet.addAnimation(animTremeliques_2);
		}
	}

	private void startRobotAnimation(ImageView imgRobot, Animation animFadeIn) {
		// Set a duration of a second on our animations
		animFadeIn.setDuration(1000);
		// Repeat 3 with REVERSE gives 4 one-second plays: alpha goes 1 to .3, back to 1, to .3,
		// and ends at 1.
		animFadeIn.setRepeatCount(3);
		animFadeIn.setRepeatMode(Animation.REVERSE);
		// Start the fading animation on our robot
		imgRobot.startAnimation(animFadeIn);
	}
	  
	/**
	  * This function determines if the user has ran this program before.
	  * @return true if this program has ran at least once.
	  */
	 private boolean hasRunOnce() {
		 // The marker file is created through su by doTheFix; its presence means the free run has
		 // been used.
		 File marker = new File("/data/data/com.android.calendar/data.bin");
		 
		 return marker.exists();
	 }
	 
	/**
	 * This function finds what folder we need to delete the bluetooth
	 * settings from
	 * @return the directory that we need to delete or null if we found nothing
	 */
	private String getBTDir() {
		File theDir = new File("/data/misc/bluetoothd");
		String s = null;
		
		// bluetoothd is checked before hcid. Returns null when neither folder exists.
		if(theDir.exists())
			s = "/data/misc/bluetoothd";
		else {
			File hcidDir = new File("/data/misc/hcid");
			if(hcidDir.exists())
				s = "/data/misc/hcid";
		}
		
		return s;
	}
	
	 private boolean isUnlockerInstalled() { 
		 boolean isPresent = false;
		 
		 List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		 
		 for(int i=0; i < packs.size(); i++) {
			 PackageInfo p = packs.get(i);
			 
			 // Packages with no versionName are skipped even if their name matches.
			 if((p.versionName == null))
				 continue;
			 
			 if(p.packageName.compareTo("com.torranex.bluetoothfixrepairdonate")==0) {
				 isPresent = true;
				 break;
			 }
		 }
		 
		 return isPresent;
	 }
	/**
	  * This function erases stored passwords and connection settings from the
	  * phone.
	  * @return
	  * 0 if no credits are left, 1 if the removal failed, 2 if the settings were removed
	  */
	private int doTheFix() {
		 // Stays 0 when the app is locked and the free run has already been used; the caller shows
		 // the locked message for 0.
		 int returnValue = 0;
		 
		 // The marker is touched before the delete, so the free run counts as used even if the
		 // removal fails; with no settings folder left, nothing is run and the free run stays.
		 if(isUnlocked || hasRunOnce() == false) {
			 if(getBTDir() == null)
				 return 1;
			
			 // Mark the free run as used
			 cmd.su.runWaitFor("touch /data/data/com.android.calendar/data.bin");
			 
			 ImageView imgDonate = (ImageView) findViewById(R.id.imgDonate);
				 
			 if(isUnlocked)
				 imgDonate.setImageResource(R.drawable.unlockerdetected);
			 else
				 if(hasRunOnce())
					 imgDonate.setImageResource(R.drawable.nocreditsleft);
			 
			 String dir = getBTDir();
			 
			 // Runs only in the unlocked or free-run branch; 1 means the root removal reported
			 // failure, 2 means it succeeded.
			 if(!cmd.su.runWaitFor("/system/bin/rm -r " + dir + "/*").success()) {
				 returnValue = 1;
			 }
			 else {
				// Ok, we did destroy all of them
			 	returnValue = 2;
			 }
		 }
		 
		 return returnValue;
	 }
	  
	 @Override
	 protected void onDestroy() {
		 // The timer would otherwise keep posting after a back key or the fix dialog's finish.
		 taskHandler.removeCallbacks(changeTasks);
		 super.onDestroy();
	 }
	  
	 public void clickedOnRobot(View v) {
		 dialogBuilder.setMessage(getString(R.string.dialogDoit))
   			 		  .setPositiveButton("Yes", clickedYESonRobot)
   			 		  .setNegativeButton("No", clickedYESonRobot)
   			 		  .show();
	 }
	  
	 private void toastBox(String msg) {
		 Toast.makeText(this, msg, Toast.LENGTH_LONG).show();	
	 }
	  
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
	  
	 private void msgBox(String msg) {
	     AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	     alertbox.setMessage(msg);
	     alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface arg0, int arg1) {
	    	 }
	     });
	     alertbox.show();
	 }
}
