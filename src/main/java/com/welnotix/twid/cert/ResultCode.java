/*
 * Codes for certificate operations: OK is 0, 1 to 6 name the step that failed in chain order, and
 * -1 marks a SecurityException.
 */
package com.welnotix.twid.cert;

import com.welnotix.twid.model.type.CodedEnum;

public enum ResultCode implements CodedEnum {

    OK(0),
    GEN_KEY(1),
    STORE_KEY(2),
    LOAD_KEY(3),
    IMPORT_CERT(4),
    PARSE_CERT(5),
    STORE_CERT(6),
    PERMISSION(-1);

    public int code;

    ResultCode(int code){
        this.code = code;
    }

    @Override
    public final int getCode() {
        return code;
    }

}
