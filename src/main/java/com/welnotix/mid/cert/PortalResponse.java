package com.welnotix.mid.cert;

import com.welnotix.mid.net.Callback;
import com.welnotix.mid.net.ResultBean;

import java.util.Map;

/**
 * A task's resultMapper as the app gives it: the result's code, message and data are handed to
 * exec.
 */
public abstract class PortalResponse implements Callback<ResultBean<Map<String, Object>>, Void> {

    public abstract void exec(String code, String msg, String reserved, Map data);

    @Override
    public Void apply(ResultBean<Map<String, Object>> result) {
        exec(result.code, result.msg, null, result.data);
        return null;
    }
}
