/*
 * Shared base for certificate tasks. crypto and dispatcher are static and must be set before any
 * task starts, and one static running flag lets start run doWork only when no task of any subclass
 * is active. Each task must end with complete, which clears the flag and hands the code and map to
 * the dispatcher. apply swaps in a ConfigStore message when one exists for the code, then passes
 * the bean to resultMapper.
 */
package com.welnotix.mid.cert;

import android.content.Context;

import com.welnotix.mid.config.ConfigStore;
import com.welnotix.mid.net.Callback;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.ResultBean;
import com.welnotix.taskqueue.TaskQueue;
import com.welnotix.twid.client.TwidCrypto;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CertTaskBase<T> implements ResultCallback {

    public static TwidCrypto crypto;
    public static TaskQueue<ErrorCode> dispatcher;
    public Context context = null;

    public static void setDispatcher(TaskQueue<ErrorCode> dispatcher) {
        CertTaskBase.dispatcher = dispatcher;
    }

    public static void setCrypto(TwidCrypto crypto) {
        CertTaskBase.crypto = crypto;
    }

    // ensure only one running task at a time
    public static AtomicBoolean running = new AtomicBoolean(false);

    public Callback<ResultBean<Map<String, Object>>, Void> resultMapper = (result) -> null;

    public abstract void doWork();

    public final void start() {
        // getAndSet checks and claims the flag in one atomic step; a start made while another task
        // runs is dropped and gets no callback.
        if (!running.getAndSet(true)) {
            doWork();
        }
    }

    public final void complete(ErrorCode code, Map<String, Object> res) {
        running.set(false);
        dispatcher.deliver(this, code, res);
    }

    @Override
    public Void apply(ResultBean<Map<String, Object>> bean) {
        if (ConfigStore.hasValue(bean.code)) {
            bean.msg = ConfigStore.getValue(bean.code);
        }
        return resultMapper.apply(bean);
    }


    public T setContext(Context ctx) {
        context = ctx;
        //noinspection unchecked
        return (T)this;
    }


}
