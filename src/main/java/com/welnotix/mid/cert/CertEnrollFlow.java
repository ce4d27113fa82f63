/*
 * Chains two tasks, a MidAuth registration step and then CertApplyTask, and completes only after
 * both succeed. doWork starts the registration with onRegisterSuccess as its result hook, and that
 * hook starts the certificate step with onRegisterDone as its hook. results gathers each step's
 * data, with later keys overwriting earlier ones, and any failure completes at once with null
 * data.
 */
package com.welnotix.mid.cert;

import android.content.Context;

import com.welnotix.mid.MidAuth;
import com.welnotix.mid.MidReqParam;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.ResultBean;

import java.util.HashMap;
import java.util.Map;

// 註冊憑證的完整流程: MidAuth驗證 -> 申請憑證
public final class CertEnrollFlow extends CertTaskBase {

    public MidAuth registerStep;
    public CertApplyTask certStep;
    public Map<String, Object> results = new HashMap<>();

    public CertEnrollFlow(String id, String type, String serial,
                   String url, MidReqParam param, String policy, String twcaUrl) {
        registerStep = new MidAuth(param, url, type, serial, false);
        // The flow's id becomes the apply token, the request's ROC ID becomes the common name, and
        // twcaUrl becomes the certificate server URL.
        certStep = new CertApplyTask(id, param.getRocid(), policy, twcaUrl);
    }

    // Step 1 完成後由此處繼續
    private Void onRegisterSuccess(final ResultBean<Map<String, Object>> result) {
        if (MidClient.isSuccessCode(result.code)) {
            results.putAll(result.data); // keep the data in previously step
            // The hook has to be set before doWork so that the certificate step reports back here.
            certStep.resultMapper = this::onRegisterDone;
            certStep.doWork();
        } else {
            complete(result.toErrno(), null);
        }
        return null;
    }

    // Step 2 完成後由此處繼續
    private Void onRegisterDone(ResultBean<Map<String, Object>> result) {
        if (MidClient.isSuccessCode(result.code)) {
            results.putAll(result.data);
            complete(ErrorCode.withPrefix(ErrorCode.SUCCESS), results);
        } else {
            complete(result.toErrno(), null);
        }
        return null;
    }

    @Override
    public final CertEnrollFlow setContext(Context ctx) {
        // 向子流程注入context
        certStep.setContext(ctx);
        // Context reaches both sub-steps only here, since the flow does not pass it along later.
        registerStep.setContext(ctx);
        super.setContext(ctx);
        return this;
    }

    // 流程開始，執行步驟1
    @Override
    public final void doWork() {
        registerStep.resultMapper = this::onRegisterSuccess;
        registerStep.doWork();
    }

}
