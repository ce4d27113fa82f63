/*
 * Carries a code, a message and a typed payload, built from an ErrorCode or from explicit values,
 * and converts back through toErrno. For example, "3004" resolves to MID_MISMATCH_INFO_ERR, while
 * an unknown code such as "X1" yields the shared SDK_COMBINED_ERRNO holding this code and msg.
 */
package com.welnotix.mid.net;

import java.io.Serializable;

public final class ResultBean<T> implements Serializable {
    public String code;
    public String msg;
    public T data;

    public ResultBean(ErrorCode errno) {
        this.code = errno.getCode();
        this.msg = errno.getMessage();
        this.data = null;
    }

    public ResultBean(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public final ErrorCode toErrno() {
        ErrorCode errno = ErrorCode.fromCode(this.code);
        if (null == errno) {
            // Create a combined scope errno.
            errno = ErrorCode.of(this.code, this.msg);
        }
        return errno;
    }

    @Override
    public final String toString() {
        return "ResultBean{" +
                "code=" + this.code +
                ", msg=" + this.msg +
                ", data=" + this.data +
                '}';
    }
}
