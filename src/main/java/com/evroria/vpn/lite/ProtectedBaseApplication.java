/*
 * Sets up process-wide state when the application starts and exposes it through static getters:
 * the application instance, a preferences store obtained from the utility object, and a browser
 * user agent string. Each getter returns a field assigned in onCreate, so it returns null if
 * called before onCreate has run. Startup also ends the process if a leftover new.dex file in
 * either private directory cannot be deleted, or if the app label or package name differs from the
 * values the utility object reports.
 */
package com.evroria.vpn.lite;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.evroria.vpn.lite.utils.Utils;
import com.evroria.vpn.lite.utils.impl.UtilsImpl;

import java.io.File;

public class ProtectedBaseApplication extends Application {


	/**
	 * Looks up a string resource through the stored instance, so it only works after onCreate has
	 * assigned that instance.
	 */
	public static String resString(int string) {
		return instance.getString(string);
	}

	private static ProtectedBaseApplication instance;
	private static SharedPreferences sharedPreferences;
	private static String ua;
	private static Utils utils;
	public ProtectedBaseApplication(){		}

	@Override
	public void onCreate() {
ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate();
		instance = this;
		utils = new UtilsImpl();
		sharedPreferences = utils.getSecurePreferences(this);
		// If building a WebView throws, a fixed user agent string is stored instead, so getUa
		// still returns a value.
		try {
			WebView wv = new WebView(this);
			ua = wv.getSettings().getUserAgentString();
		} catch (Exception e) {
			ua = "Mozilla/5.0 (Android; Mobile; rv:35.0) Gecko/35.0 Firefox/35.0";
		}



		// getDir creates each directory if it is missing, so only the new.dex file inside each one
		// is checked.
		final File optimizedDexOutputPath1 = getDir("dex", 0);
		final File optimizedDexOutputPath2 = getDir("outdex", 0);
		String DS1 = optimizedDexOutputPath1.getAbsolutePath()+"/new.dex";
		String DS2 = optimizedDexOutputPath2.getAbsolutePath()+"/new.dex";
		// Exit if a leftover dex file cannot be removed
		File C = new File(DS1);
		if (C.exists())	if (!C.delete()) System.exit(0);

					// Exit if the app label or package name has been altered
					ApplicationInfo app = getApplicationInfo();
	    	        PackageManager pm = getPackageManager();
	   	            String title,packageName;
	   	            title =(String) pm.getApplicationLabel(app);
	   	            packageName = getPackageName();
	            	if (!title.equals(getUtils().name()) || !packageName.equals(getUtils().packagename())){
	            		Toast.makeText(this,"Please download the real apk of this app! Fuck you remodder .!.",Toast.LENGTH_LONG).show();
	            		System.exit(0);}
		
		// The second dex path is checked only after the label and package name check has passed.
		C = new File(DS2);
		if (C.exists()) if (!C.delete())  System.exit(0);
	}

	private void finish() {
		finish();
		
	}

	public static ProtectedBaseApplication getInstance() {
		return instance;
	}

	public static SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	public static Utils getUtils(){
		return utils;
	}

	public static String getUa() {
		return ua;
	}
}
