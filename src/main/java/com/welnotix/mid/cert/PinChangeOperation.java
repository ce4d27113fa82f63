/*
 * Runs a password change as a task. doWork posts startChange to the dispatcher, which hands the
 * four stored strings to the crypto client. onChangeResult then completes the task with SUCCESS or
 * with the mapped crypto error, and never passes data on.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.ErrorCode;

import java.util.Map;

/**
 * Changes a key's password: the four strings go to TwidCrypto.changePin in order.
 */
public final class PinChangeOperation extends CertTaskBase<PinChangeOperation> {
    public final String operation;
    public final String param1;
    public final String param2;
    public final String param3;

    public PinChangeOperation(String operation, String param1, String param2, String param3) {
        this.operation = operation;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    private void startChange() {
        // The arguments are passed in the order the constructor received them, so swapping two of
        // them at the call site changes what the crypto layer gets.
        crypto.changePin(operation, param1, param2, param3, this::onChangeResult);
    }

    private void onChangeResult(String code, String desc, Map<String, String> result) {
        if (MidClient.isTwidOk(code)) {
            complete(ErrorCode.SUCCESS, null);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::startChange);
    }
}
