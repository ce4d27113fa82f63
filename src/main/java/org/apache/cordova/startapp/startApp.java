/*
 * Cordova plugin with two actions. One launches an installed app by package name, optionally with
 * an explicit component and one string extra. The other reports whether a package is installed.
 */
package org.apache.cordova.startapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class startApp extends CordovaPlugin{

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callBack) throws JSONException{

        if (action.equals("start")){
            start(data, callBack);
        }
        else if (action.equals("check")){
            check(data.getString(0), callBack, cordova.getActivity().getApplicationContext());
        }
        // Returns true for every action; results reach JavaScript only through the callback.
        return  true;
    }

    public void start(JSONArray data, CallbackContext callBack){
        try {
            Intent launchIntent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(data.getString(0));
            
            // With four or more arguments, data[0] and data[1] name the package and activity class
            // of an explicit component. data[2] and data[3] are the extra's key and value.
            if (data.length() > 3){
                launchIntent.setComponent( new ComponentName(data.getString(0), data.getString(1)) );
                launchIntent.putExtra( data.getString(2), data.getString(3) );
            }
            
	    cordova.getActivity().startActivity(launchIntent);
	    callBack.success();
        }
        catch(Exception e){
            // Any exception from the lookup or the launch is sent to the error callback as its
            // toString text.
            callBack.error(e.toString());
        }

    }

    public void check(String packageName, final CallbackContext callBack, Context context){
        PackageManager pm = context.getPackageManager();

        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // that exception goes to the error callback.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            callBack.success();
        } catch (Exception e) {
            callBack.error(e.toString());
        }

    }
}
