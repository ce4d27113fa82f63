/*
 * Runs three independent checks for signs of a rooted device: an su file on PATH or at fixed
 * locations, a settings activity whose name contains superuser, and whether a shell can list
 * /data/. Each check returns true on its first hit. The last two treat exceptions as no evidence.
 */
package com.welnotix.device;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class RootDetector {

    /**
     * Looks for a file named su in every PATH directory and then checks three fixed paths. It only
     * tests that the file exists, not that it can run.
     */
    public static boolean hasSuBinary() {
        // get the system path
        final String systemPath = System.getenv("PATH");

        for (final String path : systemPath.split(":")) {
            if (new File(path, "su").exists()) {
                return true;
            }
        }

        for (final String path : new String[]{"/system/app/Superuser.apk",
                "/system/usr/we-need-root/su-backup", "/system/xbin/mu"}) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches only the activities of com.android.settings; if that package is not found, the
     * result is false.
     */
    public static boolean hasSuperuserApk(final Context ctx) {
        final PackageManager pm = ctx.getPackageManager();

        try {
            final PackageInfo pi = pm.getPackageInfo("com.android.settings", PackageManager.GET_ACTIVITIES);
            for (final ActivityInfo ai : pi.activities) {
                // The match is case-sensitive, so a name containing "Superuser" with a capital S
                // does not count.
                if (ai.name.contains("superuser")) {
                    return true;
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Runs the command through sh -c and reads only the first output line. Any exception is
     * swallowed, which gives false.
     */
    public static boolean canListData() {
        // the device is considered rooted when listing /data/ produces output
        final String[] shellCommand =
                new String[]{"ls -l /data/"};

        for (final String command : shellCommand) {
            Process suProcess = null;
            BufferedReader reader = null;
            try {
                suProcess =
                        Runtime.getRuntime().exec(new String[]{"sh", "-c", command});

                reader =
                        new BufferedReader(new InputStreamReader(suProcess.getInputStream()));

                if (reader.readLine() != null) {
                    return true;
                }
            } catch (final Throwable th) {
            } finally {
                // The reader and the process are released on every path, including the early
                // return.
                IoUtil.close(reader);
                if (suProcess != null) {
                    suProcess.destroy();
                }
            }
        }

        return false;
    }

}
