/*
 * Fetches an access token from the mobile operator behind the device's SIM and hands it to the
 * task's completion callback. fetchToken first parses the session profile, then calls requestToken
 * for the default operator code and, on dual-SIM devices or when that code is empty, for each SIM
 * slot in turn, stopping at the first success. requestToken uses loadSetting to pick the
 * per-operator ConnectSetup and fill in protocol-specific parameters, sends the HTTP request, and
 * chooses a response parser by protocolType. The fields token, tokenInfo, deviceIp and devicePort
 * are shared working state that each attempt overwrites.
 */
package com.welnotix.mid;

import android.text.TextUtils;

import com.welnotix.mid.cert.CertTaskBase;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.HttpConnection;
import com.welnotix.mid.net.Logger2;
import com.welnotix.mid.parser.CookieTokenParser;
import com.welnotix.mid.parser.HeaderTokenParser;
import com.welnotix.mid.parser.ResultParser;
import com.welnotix.mid.parser.TokenParser;
import com.welnotix.mid.parser.TwidResponseParser;
import com.welnotix.mid.parser.ValidationParser;
import com.welnotix.mid.parser.XmlTokenParser;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import static com.welnotix.mid.net.ErrorCode.*;

public final class TokenFetcher extends CertTaskBase<TokenFetcher> {
    /**
     * Setup from the latest requestToken call; null when the operator code had no entry in the
     * session info.
     */
    public ConnectSetup setting;

    /**
     * Raw response body, or the header value for protocol 2, handed unparsed to the chosen
     * ResultParser.
     */
    public String token;

    /**
     * Set by fetchLocalAddress for protocol 3 or by the IP query for protocol 4; a query failure
     * leaves "" and a reply without a colon leaves "-1".
     */
    public String deviceIp;
    /**
     * Filled only by the protocol 4 IP query; devicePort below is filled only by
     * fetchLocalAddress.
     */
    public String devicePortText;
    public int devicePort;

    public MidAuth sdkManager;
    /**
     * Created once per fetcher and overwritten by each successful requestToken, so it holds the
     * token and operator code of the last success.
     */
    public MidAuth.TokenInfo tokenInfo;

    public String appId;
    public String appKey;
    public String appSecret;

    public TokenFetcher(MidAuth mrsdk, String appId, String appKey, String appSecret) {
        this.sdkManager = mrsdk;
        this.tokenInfo = new MidAuth.TokenInfo();

        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Returns SUCCESS or a prefixed error. Checks run in order, and the first failing one decides
     * the error, so an unsupported SIM is never reported as a cipher or IP error.
     */
    private ErrorCode requestToken(String mno) {
        ErrorCode aaaStatus = ErrorCode.SUCCESS;

        // Fetch and check settings.
        setting = loadSetting(mno, MidAuth.getDeviceInfo());

        if (setting == null) {
            Logger2.logErrorMessage("unsupported SIM operator: " + mno);
            aaaStatus = ErrorCode.withPrefix(ENV_UNSUPPORTED_SIM_ERR);
        }
        else if (setting.protocolType == 5 && setting.options != null && setting.getParam("contractid").equals("")) {
            aaaStatus = ErrorCode.withPrefix(AAA_TST_CIPHER_ERR);
        }
        else if (setting.protocolType == 4 && setting.url.contains("https")
                && setting.getParam("ip").equals("")) {
            aaaStatus = ErrorCode.withPrefix(AAA_APTG_GET_IP_ERR);
        }
        else if (setting.protocolType == 4 && setting.url.contains("https")
                && setting.getParam("ip").equals("-1")) {
            aaaStatus = ErrorCode.withPrefix(AAA_APTG_IP_FORMAT_ERR);
        }
        else {
            String httpMethod;
            // Protocols 0 to 4 use GET and 5 uses POST; any other value passes the literal
            // "UNKNOWN" to HttpConnection.
            switch (setting.protocolType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    httpMethod = "GET";
                    break;
                case 5:
                    httpMethod = "POST";
                    break;
                default:
                    Logger2.warn("unknown protocol: " + setting.protocolType);
                    httpMethod = "UNKNOWN";
            }

            HttpConnection request = new HttpConnection(setting, httpMethod);
            ErrorCode httpStatus = request.execute();

            // Send token request.
            if (httpStatus == ErrorCode.SUCCESS) {
                if (setting.protocolType == 2) {
                    // This protocol returns the token in a response header.
                    String t;
                    // A missing header becomes "", so the parser never gets null.
                    t = request.connection.getHeaderField("token");
                    token = t != null ? t : "";
                }
                else {
                    token = request.readResponse();
                }
                Logger2.debug("aaa response: " + token);
                request.disconnect();
            }
            else {
                Logger2.logErrorMessage("connection failed");
                aaaStatus = ErrorCode.withPrefix(AAA_NETWORK_ERR);
                request.disconnect();
            }
        }

        // Report AAA error if returned.
        if (aaaStatus != ErrorCode.SUCCESS) return aaaStatus;


        // Parse response.
        ResultParser parser;
        int type = setting.protocolType;
        Logger2.debug("parser type: " + type);
        // Parser choice follows the same protocolType codes as the HTTP method switch; an unknown
        // type gets a bare ResultParser with only base behaviour.
        switch (type) {
            case 0:
                parser = new TwidResponseParser();
                break;
            case 1:
                parser = new XmlTokenParser();
                break;
            case 2:
                parser = new HeaderTokenParser();
                break;
            case 3:
                parser = new CookieTokenParser();
                break;
            case 4:
                parser = new TokenParser();
                break;
            case 5:
                parser = new ValidationParser();
                break;
            default:
                parser = new ResultParser() {
                };
        }

        aaaStatus = parser.parse(token);

        // Process logic return code in the response.
        if (aaaStatus == ErrorCode.SUCCESS) {
            // On success the parser's result is read as a String token.
            tokenInfo.token = (String) parser.result;
            tokenInfo.mno = mno;
            Logger2.debug("token: " + tokenInfo.token);

            return ErrorCode.SUCCESS;
        }
        else {
            Logger2.warn("cannot get token: " + parser.result);
            // While roaming, the parser's own error code is replaced by the roaming variant;
            // otherwise the parser code is kept, and both get the prefix.
            aaaStatus = MidAuth.getDeviceInfo().roaming ? AAA_GET_TOKEN_ERR_WITH_ROAMING : aaaStatus;
            return ErrorCode.withPrefix(aaaStatus);
        }
    }

    /**
     * Looks the operator up in the current session info, so MidAuth.setSessionInfo must already
     * have run. The setup is changed in place, so parameters it gets stay on the shared object for
     * later calls.
     */
    private ConnectSetup loadSetting(String mno, EnvironmentInfo environInfo) {

        ConnectSetup result = MidAuth.getSessionInfo().aaaInfo.get(mno);

        if (result != null) {
            switch (result.protocolType) {
                case 3:
                    fetchLocalAddress();
                    // String.valueOf turns a never-set deviceIp into the text "null"; a stale
                    // value from an earlier probe is reused if every probe fails.
                    result.putParam("ip", String.valueOf(deviceIp));
                    result.putParam("port", String.valueOf(devicePort));
                    break;
                case 4: // APTG
                    result.putParam("APPTYPE", "Android " +
                            environInfo.osVersion + "," + environInfo.buildModel);
                    if (result.url.contains("https")) {
                        try {
                            // The system property "mid.ipQueryUrl" overrides the default query
                            // address.
                            HttpConnection ipRequest = new HttpConnection(System.getProperty("mid.ipQueryUrl", "https://ip-query.example/midInfo/v1/aaa/queryIP.htm"), "MID");
                            ipRequest.setMethod("GET");
                            if (ipRequest.execute() == ErrorCode.SUCCESS) {
                                // Response is expected as "ip:port".
                                String[] parts = ipRequest.readResponse().split(":");
                                deviceIp = parts[0];
                                devicePortText = parts[1];
                                ipRequest.disconnect();
                            }
                            else {
                                Logger2.logError(EventBus.TAG, "fetchDeviceIpFromServer error : connect() not SUCCESS");
                                // devicePortText keeps whatever value it had before.
                                deviceIp = "";
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e) {
                            deviceIp = "-1";
                            Logger2.logError(EventBus.TAG, "fetchDeviceIpFromServer error" + e.toString());
                        }
                        result.putParam("ip", deviceIp);
                        result.putParam("port", devicePortText);
                    }
                    break;
                case 5:
                    if (result.options != null) {
                        // Protocol 5 swaps the URL for the "tstUrl" option and adds the encrypted
                        // contract id built from the user's MSISDN.
                        result.url = result.options.get("tstUrl");
                        String contractId =
                                genContractId(MidAuth.getUserInfo().getMsisdn(), result.options.get("tstPub"));
                        result.putParam("contractid", contractId);
                    }
                    break;
                default:
            }
        }
        else {
            Logger2.warn("cannot get setting: " + mno);
        }

        return result;
    }

    // Encrypts the MSISDN in international form with the given Base64 RSA public key.
    public static String genContractId(String msisdn, String tstPub) {
        String outContract = "";
        byte[] publicKeyByte = tstPub.getBytes();
        byte[] x509EncodedKeyInstanceByte = new byte[tstPub.getBytes().length];
        System.arraycopy(publicKeyByte, 0, x509EncodedKeyInstanceByte, 0, publicKeyByte.length);
        byte[] decodeBase64Key = android.util.Base64.decode(x509EncodedKeyInstanceByte, android.util.Base64.DEFAULT);

        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(decodeBase64Key);
        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            PublicKey finalPubKey = keyFact.generatePublic(pubKeySpec);

            String des = "886" + msisdn.substring(1);
            byte[] desByte = des.getBytes();
            Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cip.init(Cipher.ENCRYPT_MODE, finalPubKey);
            byte[] outByte = cip.doFinal(desByte);
            outContract = android.util.Base64.encodeToString(outByte, android.util.Base64.DEFAULT);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            Logger2.logErrorMessage("genateContractid: " + ex.toString());

        }
        return outContract;
    }

    // Connects to a known site to learn the device's local address and port.
    private void fetchLocalAddress() {
        // The "mid.probeSites" setting ("host:port,...") replaces the known sites.
        final String[] sites = System.getProperty("mid.probeSites", "203.0.113.10:443,203.0.113.11:443").split(",");

        for (String site : sites) {
            try (Socket socket = new Socket()) {
                // Splits host from port at the last colon; a malformed entry throws and is skipped
                // by the catch like a failed connection.
                int colon = site.lastIndexOf(':');
                socket.connect(new InetSocketAddress(site.substring(0, colon), Integer.parseInt(site.substring(colon + 1))), 2000);
                String address = socket.getLocalAddress().toString();

                // InetAddress.toString yields "hostname/address" or "/address", so the text after
                // the slash is the bare address.
                deviceIp = address.substring(address.indexOf("/") + 1);
                devicePort = socket.getLocalPort();

                return;
            }
            catch (Exception e) {
                // Try next site.
            }
        }
    }

    /**
     * Order matters here. The session profile must parse before any token request, because
     * MidAuth.setSessionInfo is only called on success.
     */
    public final void fetchToken() {

        // Either the session status, a token result or the all-SIM error reaches complete exactly
        // once, and every failure is also sent to MidAuth.reportAaa with the log dump.
        String mno = MidAuth.getDeviceInfo().getMno();
        boolean dualSim = MidAuth.getDeviceInfo().dualSim;
        final SessionInfo sessionInfo = new SessionInfo(appId, appKey, appSecret);
        ErrorCode sessionStatus = sessionInfo.parseProfile();
        if (sessionStatus == SUCCESS) {
            MidAuth.setSessionInfo(sessionInfo);
            // Debug mode counts as a non-success status, so no token is requested and the debug
            // status is reported instead.
            if (sessionInfo.debugMode == 1) {
                sessionStatus = SDK_DEBUG_MODE;
                Logger2.info("debug mode is ON");
            }
        }
        if (sessionStatus == SUCCESS)
        {
            if (!TextUtils.isEmpty(mno))
            {
                ErrorCode tokenStatus = requestToken(mno);
                if (tokenStatus == SUCCESS) {
                    Map<String, Object> response = new HashMap<>();
                    response.put("token", tokenInfo.token);
                    response.put("mno", tokenInfo.mno);
                    complete(tokenStatus, response);
                    return;
                }
                else if (!dualSim) {
                    MidAuth.reportAaa(tokenStatus, Logger2.dump());
                    complete(tokenStatus, null);
                    return;
                }
            }

            StringBuilder mnoAllStatus = new StringBuilder(AAA_ALL_SIM_ERR.getMessage());
            // Stops at the first slot index for which getDualSim returns null. With no slots, the
            // loop runs zero times and the all-SIM error is reported with just its message.
            for (int i = 0; MidAuth.getDeviceInfo().getDualSim(i) != null; i++) {

                String currentMno = MidAuth.getDeviceInfo().getDualSim(i);
                ErrorCode currentMnoStatus = requestToken(currentMno);

                if (currentMnoStatus == SUCCESS) {
                    Map<String, Object> response = new HashMap<>();
                    response.put("token", tokenInfo.token);
                    response.put("mno", tokenInfo.mno);
                    complete(currentMnoStatus, response);
                    return;
                }
                else {
                    // Builds, for example, the base message followed by "A=code1, B=code2, " for
                    // two failing operators A and B.
                    mnoAllStatus.append(currentMno).append("=").append(currentMnoStatus.getCode()).append(", ");
                }
            }

            ErrorCode finalMnoStatus = withPrefix(AAA_ALL_SIM_ERR);
            // The prefixed error carries the accumulated per-operator message instead of the bare
            // one.
            finalMnoStatus.message = mnoAllStatus.toString();
            MidAuth.reportAaa(finalMnoStatus, Logger2.dump());
            complete(finalMnoStatus, null);
        }
        else {
            MidAuth.reportAaa(sessionStatus, Logger2.dump());
            complete(sessionStatus, null);
        }
    }

    @Override
    public final void doWork() {
        // The work runs through the shared dispatcher rather than on the caller's stack.
        CertTaskBase.dispatcher.post(this::fetchToken);
    }
}
