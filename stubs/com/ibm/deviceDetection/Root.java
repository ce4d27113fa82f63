/*
 * Stand-in for IBM's device-detection library (com.ibm.deviceDetection.Root), which no registry
 * serves: a small replacement doing its two checks on the running device. Root: the app's own
 * RootDetector checks (su on the PATH or in known places, a superuser settings screen, a listable
 * /data). USB debugging: the system's ADB setting.
 */
package com.ibm.deviceDetection;

import android.app.ActivityThread;
import android.app.Application;
import android.provider.Settings;

import com.welnotix.device.RootDetector;

public class Root {

    public boolean isDeviceRooted() {
        return RootDetector.hasSuBinary() || RootDetector.hasSuperuserApk(app()) || RootDetector.canListData();
    }

    public boolean isUSBDebugMode() {
        return Settings.Global.getInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    private static Application app() {
        return ActivityThread.currentApplication();
    }
}
