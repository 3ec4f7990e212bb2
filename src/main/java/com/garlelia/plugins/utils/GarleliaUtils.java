/*
 * Cordova plugin that answers string-named actions from JavaScript. Most actions read or write
 * values in the private SharedPreferences file named by PREFS_USERS; the others report the app
 * version, the device name and the bonded Bluetooth devices. execute routes each action to a
 * private method. Getters fill a JSONObject from preferences, using fixed defaults when a key is
 * missing. Setters read keys from the first argument object, commit them synchronously and echo
 * that object back. Each get/set pair shares its key names, so renaming a key means changing both
 * sides. A missing input key makes getString throw JSONException out of execute.
 */
package com.garlelia.plugins.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarleliaUtils extends CordovaPlugin {
	private static Context _context;
	/**
	 * The one preferences file that every getter and setter opens, so all stored values share a
	 * single namespace.
	 */
	public static final String PREFS_USERS = "UsersFile";
	private static String _data = "";
	/**
	 * Log tag used only by getDeviceName.
	 */
	private static final String  TAG = "DeviceName";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
    	// Get the intent data from the MainActivity
		Intent intent = cordova.getActivity().getIntent();
		String intentAction = intent.getAction();
		// The URI of the intent that launched the activity, or null when none was given; only
		// coolMethod uses it.
		Uri data = intent.getData();
        
		// Take action based on the command
		if (action.equals("coolMethod")) {
			// Throws JSONException when no first argument is passed, even if the intent carries
			// data.
			String message = args.getString(0);
			
			// We will use the data from the intent if not null
			if (data != null) {
            	// Convert the Uri object into a string
            	message = data.toString();
            	Log.v("garlelia-log2", intentAction);
			} 
			
			this.coolMethod(message, callbackContext);			
			return true;
		}

		if (action.equals("getAppVersion")) {
			this.getAppVersion(callbackContext);
		}
		else if (action.equals("getLoginUserInfo")) {
			// The first argument must be a JSON object; anything else makes getJSONObject throw
			// before the handler runs.
			JSONObject jsonData = args.getJSONObject(0);
			this.getLoginUserInfo(jsonData, callbackContext);
		}
		else if (action.equals("setLoginUserInfo")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.setLoginUserInfo(jsonData, callbackContext);
		}
		else if (action.equals("getPrinterInfo")) {
			this.getPrinterInfo(callbackContext);
		}
		else if (action.equals("setPrinterInfo")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.setPrinterInfo(jsonData, callbackContext);
		}
		else if (action.equals("getSettingsUserInfo")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.getSettingsUserInfo(jsonData, callbackContext);
		}
		else if (action.equals("setSettingsUserInfo")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.setSettingsUserInfo(jsonData, callbackContext);
		}
		else if (action.equals("getDeviceName")) {
			this.getDeviceName(callbackContext);		            
		}
		else if (action.equals("getAutoLoginUserInfo")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.getAutoLoginUserInfo(jsonData, callbackContext);
		}
		else if (action.equals("setAutoLoginUserInfo")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.setAutoLoginUserInfo(jsonData, callbackContext);
		}
		else if (action.equals("getBluetoothPairedDevices")) {			
			this.getBluetoothPairedDevices(callbackContext);
		}
		else if (action.equals("getOneDriveSettings")) {
			this.getOneDriveSettings(callbackContext);
		}
		else if (action.equals("setOneDriveSettings")) {
			JSONObject jsonData = args.getJSONObject(0);
			this.setOneDriveSettings(jsonData, callbackContext);
		}
		
		return false;
	}
	
	/**
	 * Null and empty messages both take the error path; any other string is echoed unchanged.
	 */
	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}
	
	/**
	 * Reads versionName from the package manager's entry for this app's own package.
	 */
	private void getAppVersion(CallbackContext callbackContext) {  		 
		try {			
			Context context = this.cordova.getContext();  
			
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			
			callbackContext.success(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			callbackContext.error("Error retrieving s360 version number. Please check the version number from Device -> Settings");
		}
	 }
	
    /**
     * Tries sources in order: on API 24 and higher the global DEVICE_NAME setting; if that gives
     * null on API 19 and higher, the secure "bluetooth_name" setting; below API 19, the default
     * Bluetooth adapter's name. For example, API 23 skips the global setting and reads
     * bluetooth_name. The name can stay null, and success is still called with it.
     */
    private void getDeviceName(CallbackContext callbackContext) {
        String name = null;

	    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                name = Settings.Global.getString(cordova.getActivity().getContentResolver(), Settings.Global.DEVICE_NAME);
                Log.d(TAG, "device_name " + name);
            }

            if (name == null) {
                name = Settings.Secure.getString(cordova.getActivity().getContentResolver(), "bluetooth_name");
                Log.d(TAG, "bluetooth_name " + name);
            }
        } else {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null) {
                name = myDevice.getName();
                Log.d(TAG, "bluetooth adapter " + name);
            }
        }
        callbackContext.success(name);
	}
	
	/**
	 * The caller's "properties" value acts as the fallback, so before any save JavaScript gets
	 * back exactly what it passed in.
	 */
	private void getSettingsUserInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {
		String properties = jsonData.getString("properties");	
		JSONObject info = new JSONObject();
		
		// Retrieve the preference values
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		
		info.put("properties", prefs.getString("properties", properties));
		
		if(info.length() != 0) {
			callbackContext.success(info);
		} else {
			callbackContext.error("Unable to retrieve user settings information.");
		}			
	}
	
	private void setSettingsUserInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {
		String properties = jsonData.getString("properties");

		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("properties", properties);
		// commit writes synchronously, so the value is stored before success is reported.
		editor.commit();
		
		if(properties != null) {
			callbackContext.success(jsonData);
		} else {
			callbackContext.error("Unable to save user settings information.");
		}
	}
	
	/**
	 * Defaults are JSON text, so JavaScript can parse every field even on first run; the boolean
	 * defaults to false.
	 */
	private void getAutoLoginUserInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {
		JSONObject info = new JSONObject();
		
		// Retrieve the preference values
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		
		info.put("userStoreData", prefs.getString("userStoreData", "{}"));
		info.put("serverStoreData", prefs.getString("serverStoreData", "{}"));
		// Unlike the other keys, this default is the text of an array holding one empty object
		// rather than an empty object.
		info.put("offlineStoreData", prefs.getString("offlineStoreData", "[{}]"));
		info.put("systemParamsStoreData", prefs.getString("systemParamsStoreData", "{}"));
		info.put("isLoggedOfflineLastTime", prefs.getBoolean("isLoggedOfflineLastTime", false));
		
		if(info.length() != 0) {
			callbackContext.success(info);
		} else {
			callbackContext.error("Unable to retrieve auto login user information.");
		}
	}
	
	/**
	 * All five values are read before the editor opens, so a missing key throws before anything is
	 * written and no partial record is saved.
	 */
	private void setAutoLoginUserInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {		
		String userStoreData = jsonData.getString("userStoreData");
		String serverStoreData = jsonData.getString("serverStoreData");
		String offlineStoreData = jsonData.getString("offlineStoreData");
		String systemParamsStoreData = jsonData.getString("systemParamsStoreData");
		// org.json's getBoolean also accepts the strings "true" and "false"; any other value
		// throws.
		Boolean isLoggedOfflineLastTime = jsonData.getBoolean("isLoggedOfflineLastTime");
			
		// We need an editor object to make changes
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("userStoreData", userStoreData);
		editor.putString("serverStoreData", serverStoreData);
		editor.putString("offlineStoreData", offlineStoreData);
		editor.putString("systemParamsStoreData", systemParamsStoreData);
		editor.putBoolean("isLoggedOfflineLastTime", isLoggedOfflineLastTime);
		editor.commit();
		
		if(userStoreData != null && serverStoreData != null) {
			callbackContext.success(jsonData);
		} else {
			callbackContext.error("Unable to save auto login user information.");
		}
	}
	
	/**
	 * Before any save, each field returns its fixed default rather than an empty value.
	 */
	private void getLoginUserInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {		
		JSONObject info = new JSONObject();
		
		// Retrieve the preference values
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);

		// Get the data back to the caller
		info.put("username", prefs.getString("username", "demo"));
		info.put("password", prefs.getString("password", "demo"));
		info.put("serverName", prefs.getString("serverName", "server.example"));
		
		if(info.length() != 0) {
			callbackContext.success(info);
		} else {
			callbackContext.error("Unable to retrieve login user information.");
		}			
	}
	
	/**
	 * All three fields are read before editing, so a missing key leaves the stored login
	 * unchanged.
	 */
	private void setLoginUserInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {		
		String username = jsonData.getString("username");
		String password = jsonData.getString("password");
		String serverName = jsonData.getString("serverName");

		// We need an editor object to make changes
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("password", password);
		editor.putString("username", username);
		editor.putString("serverName", serverName);
		editor.commit();
		
		if(username != null && password != null) {
			callbackContext.success(jsonData);
		} else {
			callbackContext.error("Unable to save login user information.");
		}			
	}
	
	/**
	 * A field that has never been saved comes back as "unknown".
	 */
	private void getPrinterInfo(CallbackContext callbackContext) throws JSONException {
		JSONObject info = new JSONObject();
		
		// Retrieve the preference values
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);

		// Get the data back to the caller
		info.put("printerProvider", prefs.getString("printerProvider", "unknown"));
		info.put("printerModel", prefs.getString("printerModel", "unknown"));
		
		if(info.length() != 0) {
			callbackContext.success(info);
		} else {
			callbackContext.error("Unable to retrieve user printer information.");
		}	
	}
	
	/**
	 * Both values are read first, so a missing key throws before either preference changes.
	 */
	private void setPrinterInfo(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {
		String printerProvider = jsonData.getString("printerProvider");
		String printerModel = jsonData.getString("printerModel");
		
		// We need an editor object to make changes
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("printerProvider", printerProvider);
		editor.putString("printerModel", printerModel);
		editor.commit();
		
		if(printerProvider != null && printerModel != null) {
			callbackContext.success(jsonData);
		} else {
			callbackContext.error("Unable to save user printer information.");
		}		
	}
	
	/**
	 * Each bonded device becomes an object with "name" and "macaddress"; org.json drops the "name"
	 * key when the device name is null. An empty bonded set goes to the error callback.
	 */
	private void getBluetoothPairedDevices(CallbackContext callbackContext) throws JSONException {
		JSONArray jsonList = new JSONArray();
		
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		
		for(BluetoothDevice bluetoothDevice : pairedDevices) {
			JSONObject deviceJSON = new JSONObject();
			deviceJSON.put("name", bluetoothDevice.getName());
			deviceJSON.put("macaddress", bluetoothDevice.getAddress());
			jsonList.put(deviceJSON);
		}
		
		if(jsonList.length() != 0) {
			callbackContext.success(jsonList);
		} else {
			callbackContext.error("Unable to save user printer information.");
		}	
	}
	
	/**
	 * Returns the one stored key under the same name setOneDriveSettings writes, or the default
	 * when it was never set.
	 */
	private void getOneDriveSettings(CallbackContext callbackContext) throws JSONException {
		JSONObject info = new JSONObject();
		
		// Retrieve the preference values
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		
		info.put("oneDriveData", prefs.getString("oneDriveData", ""));
		
		if(info.length() != 0) {
			callbackContext.success(info);
		} else {
			callbackContext.error("Unable to retrieve user oneDrive information.");
		}	
	}
	
	/**
	 * Unlike the other setters, this one answers with a fixed message instead of echoing the input
	 * object.
	 */
	private void setOneDriveSettings(JSONObject jsonData, CallbackContext callbackContext) throws JSONException {
		String oneDriveData = jsonData.getString("oneDriveData");
		
		// We need an editor object to make changes
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putString("oneDriveData", oneDriveData);
		editor.commit();
		
		callbackContext.success("User one drive settings saved successfully");	
	}
}
