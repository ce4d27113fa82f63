/*
 * Adapts the dispatcher's untyped onResult to apply: onResult casts the result to a map, and
 * handle wraps the code, message and map in a ResultBean passed to apply.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.Callback;
import com.welnotix.mid.net.ResultBean;
import com.welnotix.taskqueue.ResultListener;

import java.util.Map;

public interface ResultCallback extends ResultListener, Callback<ResultBean<Map<String, Object>>, Void> {

    default void handle(String code, String msg, Map<String, Object> map) {
        apply(new ResultBean<>(code, msg, map));
    }

    @Override
    default void onResult(String code, String msg, Object result) {
        handle(code, msg, (Map) result);
    }

}
