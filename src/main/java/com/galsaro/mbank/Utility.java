/*
 * Static helpers for three jobs: checking connectivity across mobile, Wi-Fi and WiMAX, reading raw
 * resources as text, and saving or reading text files in the app's private storage. Write errors
 * are printed and not passed back to the caller. A failed read returns whatever was read so far,
 * or an empty string if the file is missing.
 */
package com.galsaro.mbank;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.galsaro.mbank.appwidget.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utility {
    private static final int [] NETWORK_TYPES = {ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX};

    public static boolean isNetworkConnected(Context context) {
        // If the roaming setting is absent, the exception is printed and the value stays 0.
        int dataRoamingStatus = 0;
        try {
            dataRoamingStatus = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Types are checked in array order, and the first one reporting connected returns true. A
        // type with no NetworkInfo is skipped.
        for (int networkType : NETWORK_TYPES) {
            NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
            if (info != null) {
                if (dataRoamingStatus == 1 && info.isRoaming()) {
                    if (info.isConnected()) {
                        return true;
                    }
                } else if (info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static InputStream getRawFile(Context contexts,String fileName){

        Resources r = contexts.getResources();

        // fileName is the resource name without its extension. If no such raw resource exists,
        // getIdentifier returns 0 and openRawResource throws Resources.NotFoundException.
        InputStream inputStream = r.openRawResource(r.getIdentifier(fileName,"raw", contexts.getPackageName()));

        return inputStream;
    }

    public static String getJsonStringFromInputStream(InputStream inputStream) throws IOException {
        // Decoding uses the platform default charset. The stream is left open for the caller to
        // close.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer buffer = new StringBuffer();
        String str = null;

        while ((str = reader.readLine()) != null) {
            // Every line gets a trailing newline, so "a" without one reads back as "a\n", and an
            // empty stream gives "".
            buffer.append(str + "\n");
        }
        return buffer.toString();
    }

    public static void saveTextToPrivateContext(Context appContext, String filename, String content){

        L.v("file path : "+appContext.getFilesDir());

        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            FileOutputStream fileOutputStream = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static boolean isInternalFileExist(Context appContext, String filename) {
        // The name is resolved inside the app's files directory, the same place openFileOutput
        // writes.
        File file = appContext.getFileStreamPath(filename);
        if(file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    public static String readTextFromPrivateContext(Context appContext, String filename){
        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();

        try {
            fis = appContext.openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);

            String line ;
            while((line = bufferedReader.readLine()) != null){
                // Lines are joined with no separator, so a file holding "a\nb" reads back as "ab".
                sb.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Closing the underlying stream here also releases the readers wrapped around it.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
