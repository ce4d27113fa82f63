/*
 * Stand-in for the MobileFirst (IBM MFP) Cordova plugin's Application class: it creates the WL
 * client and tells whether config.xml registers Cordova's splash screen plugin.
 */
package com.ibm;

import android.app.Application;

import com.worklight.androidgap.api.WL;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;

public class MFPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WL.createInstance(this);
    }

    public boolean hasCordovaSplashscreen() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        for (PluginEntry entry : parser.getPluginEntries()) {
            if ("SplashScreen".equals(entry.service)) {
                return true;
            }
        }
        return false;
    }
}
