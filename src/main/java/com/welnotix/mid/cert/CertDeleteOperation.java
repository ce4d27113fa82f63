/*
 * Runs a certificate deletion as a task. doWork only posts startDelete to the dispatcher, so the
 * crypto call runs there and not on the caller's thread. The reply becomes the task's completion
 * code, and no result data is passed on.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.ErrorCode;

import java.util.Map;

/**
 * Deletes the service's certificates and keys kept for the given user.
 */
public final class CertDeleteOperation extends CertTaskBase<CertDeleteOperation> {
    public final String cert;

    public CertDeleteOperation(String cert) {
        this.cert = cert;
    }

    private void startDelete() {
        crypto.deleteCert(MidClient.getServiceId(), cert, this::onDeleteResult);
    }

    private void onDeleteResult(String code, String desc, Map<String, String> result) {
        if (MidClient.isTwidOk(code)) {
            complete(ErrorCode.SUCCESS, null);
            return;
        }
        // Any code that isTwidOk rejects is mapped to an ErrorCode together with its description;
        // the result map is ignored.
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::startDelete);
    }
}
