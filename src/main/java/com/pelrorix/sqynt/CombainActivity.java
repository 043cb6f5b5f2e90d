/*
 * Runs the AR camera screen and forwards its lifecycle to ArApplication. onCreate records the
 * screen density and keeps the display on. onStart inflates the camera layout and hands its GL
 * view to the application. onResume starts LogUtils before resuming the application, and onPause
 * pauses the application before calling LogUtils.exit, so logging is active for the whole resumed
 * span. An options menu item opens a dialog whose text is passed to CombainApplication to choose
 * the service key used by the layers.
 */
package com.pelrorix.sqynt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrorix.ar.ArApplication;
import com.pelrorix.ar.ArGLView;
import com.pelrorix.utils.LogUtils;

public class CombainActivity extends Activity {
	private static final String LOG_TAG = "CombainActivity";

	/**
	 * Dialog ids and menu item ids live in separate id spaces, so this and SERVICE_KEY_ITEM can
	 * both be 1 without clashing.
	 */
	private static final int SERVICE_KEY_DIALOG = 1;
	
	private static final int SERVICE_KEY_ITEM = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Stored before any view is inflated, so code in ArApplication that reads the density sees
		// the value of this display.
		ArApplication.setScreenDensity(metrics.density);
		
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; 
		getWindow().setFlags(flags, flags);
		
		Log.d(this.getClass().getSimpleName(),"onCreate()");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// Runs on every start, not only on create, so coming back from a stop inflates a fresh
			// layout; an exception here is only printed.
			setContentView(R.layout.ar_camera);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		((ArApplication)getApplication()).setGLView((ArGLView)findViewById(R.id.gl));
		
		Log.d(this.getClass().getSimpleName(),"onStart()");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		
		Log.d(LOG_TAG, "Orientation changed");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		((ArApplication)getApplication()).onActivityPause();
		
		LogUtils.exit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LogUtils.init();
				
		((ArApplication)getApplication()).onActivityResume();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 and order 0; the item id is what onOptionsItemSelected compares against.
		menu.add(0, SERVICE_KEY_ITEM, 0, R.string.service_key_text_entry);
		
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item falls through to the superclass unchanged; the superclass result is
		// returned in both cases.
		if (item.getItemId() == SERVICE_KEY_ITEM)
			showDialog(SERVICE_KEY_DIALOG);
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Stays null for any id other than SERVICE_KEY_DIALOG, which tells the framework that no
	    // dialog exists for that id.
	    Dialog dialog = null;
	    switch (id) {
	    case SERVICE_KEY_DIALOG: 
	        LayoutInflater factory = LayoutInflater.from(this);
	        // Inflated with no parent because AlertDialog.Builder.setView takes over the view;
	        // final so the OK listener can read the edit field later.
	        final View textEntryView = factory.inflate(R.layout.service_key_text_entry, null);
	        dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.service_key_text_entry)
	            .setView(textEntryView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// This cast requires the application class to be CombainApplication, not
	                	// just ArApplication.
	                	CombainApplication app = (CombainApplication)getApplication(); 
	                	String key = ((TextView)textEntryView.findViewById(R.id.service_key_edit)).getText().toString();
	                	
	                	// The two fixed codes select the built-in keys; any other text, including
	                	// an empty entry, is passed on unchanged as a custom key.
	                	if ("ma1".equals(key))
	                		app.setDefaultApiKey();
	                	else if ("rl1".equals(key))
	                		app.setAlternateApiKey();
	                	else
	                		app.setCustomApiKey(key);
	                }
	            })
	            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                // Cancel does nothing extra; the dialog just closes.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
	    }
	    return dialog;
	}
}
