/*
 * Fetches exchange-rate data for the app widget through Worklight resource requests. It keeps each
 * reply in memory and in a private file, then announces the end of a refresh by broadcast and by
 * registered callbacks. refreshExchangeRate turns the bits of a Bundle into server paths on a
 * TaskQueue, which hands each path to doTask. The response listener clears the matching bit,
 * stores the rate and advances the queue. taskDone, a failure response, the timeout or a missing
 * network each lead to finish, which reports on the main thread. The getters fall back from memory
 * to the saved file and then to ExchangeRate.getPreData.
 */
package com.galsaro.mbank.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galsaro.mbank.TaskQueue;
import com.galsaro.mbank.Utility;
import com.galsaro.mbank.exchangerate.ExchangeRate;
import com.galsaro.mbank.exchangerate.Telegraph;
import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResourceRequest;
import com.worklight.wlclient.api.WLResponse;
import com.worklight.wlclient.api.WLResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

public class ExchangeRateDataHandler implements TaskQueue.OnExeProcessCallback<String> {

    /**
     * Bundle key whose int value is a bit set of the FLAG_ constants; execute reads it to choose
     * what to fetch, and onSuccess clears bits as replies arrive.
     */
    public static final String EXTRAS_KEY_EXCHANGE_RATE = "__extra_key_exchange_rate__";
    public static final int FLAG_USING_FAKE_JSON_DATA_MFH010 = 1;
    /**
     * Single bits combined with |; for example FLAG_TOP3 | FLAG_TOTAL is 6 and queues both
     * requests.
     */
    public static final int FLAG_TOP3 = 2;
    public static final int FLAG_TOTAL = 4;
    /**
     * When this bit is set, execute ignores the other bits and loads a local raw file instead of
     * sending requests.
     */
    public static final int FLAG_UNIT_TEST_DATA = 256;
    /**
     * Broadcast actions sent by finish on the main thread; the widget provider registers for both
     * and redraws on either.
     */
    public static final String TASK_COMPLETION = "com.galsaro.mbank.appwidget.ACTION_ASYNC_TASK_COMPLETION";
    public static final String TASK_FAILED = "com.galsaro.mbank.appwidget.ACTION_ASYNC_TASK_FAILED";
    /**
     * Milliseconds the main-thread handler waits after a refresh starts before reporting failure.
     */
    private static final long REQUEST_TIMEOUT = 20000;
    /**
     * Seconds added to every time passed to setLastRefreshSecond.
     */
    private static final long TIME_THRESHOLD_SEC = 5;
    private static final boolean USE_PRIVATE_CONTEXT_FAKE_DATA = false;
    private static ExchangeRateDataHandler sInstance = null;
    private Bundle mExtras;
    private Context mContext;
    private ExchangeRate mTop3;
    private ExchangeRate mTotalrate;
    /**
     * Epoch seconds plus TIME_THRESHOLD_SEC, as set by the widget after a successful refresh; zero
     * until then.
     */
    private long mLastRefreshTimeSecond = 0;
    private ArrayList<Callback> mCallbacks = new ArrayList<>();
    private Object mLock = new Object();
    private TaskQueue<String> mTaskQueue = new TaskQueue<>(this);

    /**
     * Runs the timeout on the main looper; finish removes the pending runnable, so a refresh that
     * ends in time never fires it.
     */
    Handler mTimeoutHanlder = new Handler(Looper.getMainLooper());
    Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.w("Request time out !!!");
            finish(false);
        }
    };

    private WLResponseListener mRequestListener = new WLResponseListener() {

        @Override
        public void onSuccess(WLResponse response) {
            // The reply is matched to a request by the bits still set, checking FLAG_TOP3 first,
            // so replies must arrive in the order execute queued them, one at a time.
            int flag = mExtras.getInt(EXTRAS_KEY_EXCHANGE_RATE);
            String json = response.getResponseText();
            if ((flag & FLAG_TOP3) > 0) {
                // The raw JSON is saved under the file name that getTop3Rate reads back when the
                // in-memory copy is null.
                Utility.saveTextToPrivateContext(mContext, "MFHQU023.json", json);
                mTop3 = ExchangeRate.get(json, "LongTermRateInfos");
                // XOR clears the bit just handled because it is known to be set: with flag 6, a
                // top-three reply leaves 4 and the following total reply leaves 0.
                mExtras.putInt(EXTRAS_KEY_EXCHANGE_RATE, flag ^ FLAG_TOP3);
                L.i("Top3 WL response Success : " + response.getResponseText());

            } else if ((flag & FLAG_TOTAL) > 0) {
                Utility.saveTextToPrivateContext(mContext, "MFHQU009.json", json);
                mTotalrate = ExchangeRate.get(json, "SpotRateInfos");
                mExtras.putInt(EXTRAS_KEY_EXCHANGE_RATE, flag ^ FLAG_TOTAL);
                L.i("Total WL response Success : " + json + "/ update : " + (mTotalrate == null ? null : mTotalrate.getUpdateTime()));
            }
            // Hands control back to the queue so the next queued path, if any, is requested.
            mTaskQueue.doNext();
        }

        @Override
        public void onFailure(WLFailResponse response) {
            L.w("http status code : " + response.getStatus() + " / WL response Failure : " + response.getResponseText());
            // Any failed request ends the whole refresh as a failure and drops the requests still
            // queued.
            finish(false);
        }
    };

    private ExchangeRateDataHandler(Context context) {
        // Keeping only the application context lets the singleton outlive whichever component
        // first asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the single shared instance under a class lock; the context given by later
     * callers is ignored.
     */
    public static ExchangeRateDataHandler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExchangeRateDataHandler.class) {
                if (sInstance == null) {
                    sInstance = new ExchangeRateDataHandler(context);
                }
            }
        }
        return sInstance;
    }

    public void setLastRefreshSecond(long second) {
        // Example: a value of 1000 is stored as 1005.
        mLastRefreshTimeSecond = second + TIME_THRESHOLD_SEC;
    }

    public long getLastRefreshSecond() {
        return mLastRefreshTimeSecond;
    }

    /**
     * Returns the cached top-three rate, else parses and keeps the MFHQU023 file saved by
     * onSuccess, else returns getPreData without caching that fallback.
     */
    public ExchangeRate getTop3Rate() {
        if (mTop3 != null) {
            return mTop3;
        } else {
            String json = getExchangeRateCacheIfJsonFileExist("MFHQU023");
            L.i("ExchangeRate Top3 json : " + json);
            mTop3 = ExchangeRate.get(json, "LongTermRateInfos");
            return mTop3 == null ? ExchangeRate.getPreData(mContext) : mTop3;
        }
    }

    /**
     * Same lookup as getTop3Rate for the total rate, using the MFHQU009 file and the SpotRateInfos
     * key.
     */
    public ExchangeRate getTotalRate() {
        if (mTotalrate != null) {
            return mTotalrate;
        } else {
            mTotalrate = ExchangeRate.get(getExchangeRateCacheIfJsonFileExist("MFHQU009"), "SpotRateInfos");
            return mTotalrate == null ? ExchangeRate.getPreData(mContext) : mTotalrate;
        }
    }

    /**
     * Reads fileName plus ".json" from private storage, or returns an empty string when no such
     * file exists.
     */
    private String getExchangeRateCacheIfJsonFileExist(String fileName) {
        return Utility.isInternalFileExist(mContext, fileName + ".json") ? Utility.readTextFromPrivateContext(mContext, fileName + ".json") : "";
    }

    /**
     * The timeout is posted after execute queues the requests; without a network no request is
     * made and failure is reported at once.
     */
    public void refreshExchangeRate(Bundle extra) {
        if (Utility.isNetworkConnected(mContext)) {
            execute(extra);
            mTimeoutHanlder.postDelayed(mTimeoutRunnable, REQUEST_TIMEOUT);
        } else {
            finish(false);
            L.w("NO network !!!");
        }
    }

    /**
     * Removes the pending timeout and the rest of the queue before reporting, so the refresh ends
     * here whichever event triggered it.
     */
    private void finish(final boolean success) {
        mTimeoutHanlder.removeCallbacks(mTimeoutRunnable);
        mTaskQueue.clear();
        // Posting to the main looper puts the broadcast and the callbacks on the main thread,
        // whatever thread called finish.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Intent i = new Intent(TASK_COMPLETION);
                    mContext.sendBroadcast(i);
                    executeCallback(true);
                } else {
                    Intent i = new Intent(TASK_FAILED);
                    mContext.sendBroadcast(i);
                    executeCallback(false);
                }
            }
        });
    }

    private void execute(Bundle extras) {
        // Kept so onSuccess can read and update the same bit set while replies come in.
        mExtras = extras;
        int flag = extras.getInt(EXTRAS_KEY_EXCHANGE_RATE);
        L.v("execute flag = " + flag);
        if ((flag & FLAG_UNIT_TEST_DATA) > 0) {
            // Queues the literal "true", which doTask recognizes as the local-data task; any
            // server path parses as false.
            mTaskQueue.addToQueue(String.valueOf(true));
            mTaskQueue.executeQueueDelay(10000);
        } else {
            // Top-three is queued before total, the same order onSuccess assumes when it reads the
            // bits.
            if ((flag & FLAG_TOP3) > 0) {
                mTaskQueue.addToQueue(Telegraph.SERVER_PATH + "MFHQU023");
            }
            if ((flag & FLAG_TOTAL) > 0) {
                mTaskQueue.addToQueue(Telegraph.SERVER_PATH + "MFHQU009");
            }
            mTaskQueue.executeQueue();
        }
    }

    /**
     * executeCallback runs callbacks in registration order on the main thread; an object
     * registered twice runs twice.
     */
    public void registerCallback(Callback call) {
        mCallbacks.add(call);
    }

    public void unregisterCallback(Callback call) {
        mCallbacks.remove(call);
    }

    private void executeCallback(boolean isSuccess) {
        if (isSuccess) {
            for (Callback callback : mCallbacks) {
                callback.taskCompletion();
            }
        } else {
            for (Callback callback : mCallbacks) {
                callback.taskFailed();
            }
        }
    }

    /**
     * Sends a GET to the path with encrypted parameters in the "params" query parameter, built for
     * the total-rate code unless the path names MFHQU023.
     */
    private void requestData(String path) {
        URI adapterPath = URI.create(path);
        WLResourceRequest request = new WLResourceRequest(adapterPath, "GET");
        try {
            String value = Telegraph.buildEncryptParam("{}", "020", "MFHQU009");
            if (path.contains("MFHQU023")) {
                value = Telegraph.buildEncryptParam("{}", "020", "MFHQU023");
            }
            request.setQueryParameter("params", value);

            request.send(mRequestListener);

            L.d("send request");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doTask(String path) {
        // The local-data task fills both rates from the two sections of one raw JSON file and then
        // reports success.
        if (Boolean.parseBoolean(path)) {
            try {
                String json = Utility.getJsonStringFromInputStream(getFakeData(mContext));
                mTotalrate = ExchangeRate.get(json, "SpotRateInfos");
                mTop3 = ExchangeRate.get(json, "LongTermRateInfos");
            } catch (IOException e) {
                e.printStackTrace();
            }
            L.v("load fake data ***");
            finish(true);
        } else {
            requestData(path);
        }
    }

    /**
     * Queue callback that completes the refresh as a success.
     */
    @Override
    public void taskDone() {
        L.i("task of q was done !!");
        finish(true);
    }

    /**
     * Drops queued paths without posting a result or removing the timeout.
     */
    public void clearQ() {
        mTaskQueue.clear();
    }

    public InputStream getFakeData(Context context) {
        return Utility.getRawFile(context.getApplicationContext(), "mfh010");
    }

    /**
     * Runs the local-data path directly through execute, so neither the network check nor the
     * timeout applies.
     */
    public void refreshExchangeRateUsingFakeData() {
        Bundle b = new Bundle();
        b.putInt(ExchangeRateDataHandler.EXTRAS_KEY_EXCHANGE_RATE, FLAG_UNIT_TEST_DATA);
        execute(b);
    }

    /**
     * In-process listener; for each call to finish, one of the two methods runs for every
     * registered callback, on the main thread.
     */
    public interface Callback {
        public void taskCompletion();
        public void taskFailed();
    }

}
