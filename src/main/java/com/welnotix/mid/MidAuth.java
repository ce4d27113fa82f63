/*
 * doWork logs the request type and posts authorize to the dispatcher. authorize checks the
 * environment, hands the token fetch to a TokenFetcher, and gets the fetcher's result back through
 * onToken, which completes the task. The three static fields are shared by every instance, so the
 * latest run overwrites what earlier runs stored.
 */
package com.welnotix.mid;

import com.welnotix.mid.cert.CertTaskBase;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.Logger2;
import com.welnotix.mid.net.ResultBean;

import java.util.Map;

/**
 * Mobile-number authentication: checks the device's environment, then has a TokenFetcher read the
 * telco entries from the MID profile and fetch the operator's token. Answers {token, mno}.
 */
public final class MidAuth extends CertTaskBase<MidAuth> {
    public static EnvironmentInfo deviceInfo = new EnvironmentInfo();
    public static SessionInfo sessionInfo;
    public static MidReqParam userInfo;

    public final MidReqParam param;
    public final String midProfile;
    public final String reqSeq;
    public final String sessionKey;
    public String requestType = "";

    public static final class TokenInfo {
        public String token;
        public String mno;
    }

    public MidAuth(MidReqParam param, String midProfile, String reqSeq, String sessionKey, boolean isPaaS) {
        this.param = param;
        this.midProfile = midProfile;
        this.reqSeq = reqSeq;
        this.sessionKey = sessionKey;
    }

    public static EnvironmentInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public static MidReqParam getUserInfo() {
        return userInfo;
    }

    public static void setSessionInfo(SessionInfo session) {
        sessionInfo = session;
    }

    /**
     * Logs a failed AAA step with the log gathered so far.
     */
    public static void reportAaa(ErrorCode status, String log) {
        Logger2.logErrorMessage("aaa failed: " + status.getCode() + " " + status.getMessage() + "\n" + log);
    }

    private void authorize() {
        // This is set before the environment check, so userInfo holds these parameters even when
        // the check fails.
        userInfo = param;
        EnvironmentInfo environment = new EnvironmentInfo();
        ErrorCode envStatus = environment.checkEnvironment(context);
        // A failed environment check completes at once with its own status and no data, and no
        // token is fetched.
        if (envStatus != ErrorCode.SUCCESS) {
            complete(envStatus, null);
            return;
        }
        // deviceInfo is replaced only after a check passes. After a failure it keeps the earlier
        // instance, which at first is a fresh, unchecked EnvironmentInfo.
        deviceInfo = environment;
        TokenFetcher fetcher = new TokenFetcher(this, midProfile, reqSeq, sessionKey);
        fetcher.setContext(context);
        fetcher.resultMapper = this::onToken;
        fetcher.doWork();
    }

    /**
     * If the result's code equals the success code, the task completes with the prefixed success
     * status. Any other code becomes an ErrorCode carrying the result's message. The result's data
     * map is passed on in both cases.
     */
    private Void onToken(ResultBean<Map<String, Object>> result) {
        // the SDK's success code follows ErrCodeType as the error codes do
        complete(ErrorCode.SUCCESS.code.equals(result.code) ? ErrorCode.withPrefix(ErrorCode.SUCCESS)
                : ErrorCode.of(result.code, result.msg), result.data);
        return null;
    }

    @Override
    public final void doWork() {
        Logger2.info("request: " + requestType);
        dispatcher.post(this::authorize);
    }
}
