/*
 * Entry point that turns app calls into certificate and mobile-ID tasks. Each public operation
 * builds one task object from the caller's arguments, binds it to the activity with setContext,
 * attaches the PortalResponse as resultMapper and starts it. Nothing is returned, so results reach
 * the caller only through that response object. When no password or PIN was passed, some
 * operations first show a dialog, and its button handlers start the same task. The constructors
 * set console logging from the launching intent and create the shared static MidClient only once.
 */
package com.welnotix.mid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welnotix.mid.cert.CertApplyTask;
import com.welnotix.mid.cert.CertDeleteOperation;
import com.welnotix.mid.cert.CertEnrollFlow;
import com.welnotix.mid.cert.CertImportTask;
import com.welnotix.mid.cert.CertQueryTask;
import com.welnotix.mid.cert.CertSelect;
import com.welnotix.mid.cert.CertSignTask;
import com.welnotix.mid.cert.CertStateQueryTask;
import com.welnotix.mid.cert.CertTaskBase;
import com.welnotix.mid.cert.MidClient;
import com.welnotix.mid.cert.PdfSigner;
import com.welnotix.mid.cert.PinChangeOperation;
import com.welnotix.mid.cert.PortalResponse;
import com.welnotix.mid.cert.Pkcs7Signer;
import com.welnotix.mid.cert.SignerSelectTask;
import com.welnotix.mid.net.Logger2;
import com.welnotix.twid.core.R;

import java.util.List;

public final class MidProxy {
    /**
     * Shared by every MidProxy. Only the first constructor to run creates it, so arguments passed
     * to later constructors have no effect on the client.
     */
    public static MidClient core;

    public MidProxy() {
        // With no context, console logging is switched off.
        applyConsoleFlag(null);
        if(core == null) {
            core = new MidClient();
        }
    }

    public MidProxy(Context context) {
        applyConsoleFlag(context);
        if(core == null) {
            core = new MidClient(context);
        }
    }

    public MidProxy(Context context, String appId, String pluginID, String LicStr) {
        applyConsoleFlag(context);
        if (core == null) {
            core = new MidClient(context, appId, pluginID, LicStr);
        }
    }

    /**
     * Does the same as runSignerSelect; the password dialog handlers call it.
     */
    public static void startSignerSelect(Activity activity, String userId, String password, String provider, long signFlag, PortalResponse response) {
        runSignerSelect(activity, userId, password, provider, signFlag, response);
    }

    /**
     * Passes straight through to runPaaSCertOperation; ChangePin's dialog handlers call it.
     */
    public static void startCertOperation(Activity activity, String operation, String param1, String param2, String param3, PortalResponse response) {
        runPaaSCertOperation(activity, operation, param1, param2, param3, response);
    }

    // Console logging is enabled only when the launching intent carries "mid.console"
    public static void applyConsoleFlag(Context context) {
        // Logging is turned off for anything that is not an Activity, including null, and for an
        // activity whose intent has no extras. When extras exist, a missing key also means off.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            Bundle bundle = act.getIntent().getExtras();
            if (bundle != null) {
                Logger2.setEnabled(bundle.getBoolean("mid.console", false));
                return;
            }
        }

        Logger2.setEnabled(false);
    }

    public static void runSignerSelect(
            Activity activity, String userId, String password, String provider,
            long signFlag, PortalResponse response
    ) {
        CertTaskBase task = new CertSelect(userId, password, provider, signFlag).setContext(activity);
        task.resultMapper = response;
        ((CertSelect) task).start();
    }

    public static void runCertOperation(
            Activity activity, String IDNO, String proxyKeyword,
            String RALoginPass, String TWID, PortalResponse response
    ) {
        // Only delegates to runCertImport; DoCert's dialog handlers call it.
        runCertImport(activity, IDNO, proxyKeyword, RALoginPass, TWID, response);
    }

    public static void runPaaSCertOperation(
            Activity activity, String operation, String param1,
            String param2, String param3, PortalResponse response
    ) {
        // The operation string becomes the task's first argument. ChangePin passes the ID number
        // in that slot, and its dialogs send an all-empty call on cancel or bad input.
        CertTaskBase task = new PinChangeOperation(operation, param1, param2, param3).setContext(activity);
        task.resultMapper = response;
        ((PinChangeOperation) task).start();
    }

    public static void runCertImport(
            Activity activity, String IDNO, String proxyKeyword,
            String RALoginPass, String TWID, PortalResponse response
    ) {
        CertTaskBase task = new CertApplyTask(IDNO, proxyKeyword, RALoginPass, TWID).setContext(activity);
        task.resultMapper = response;
        ((CertApplyTask) task).start();
    }

    /**
     * Returns fixed version text without calling the client.
     */
    public static String getVersion() {
        return "S1.24";
    }

    public final int setSysParams(String key, Object value) {
        // A static call, so it behaves the same on any instance and needs no context; it returns
        // MidClient's int status.
        return MidClient.setConfig(key, value);
    }

    public final void SignPDF(Activity activity, String strCert, String strContent,
                 PortalResponse resultMapper) {
        CertTaskBase task = new PdfSigner(strContent, strCert).setContext(activity);
        task.resultMapper = resultMapper;
        ((PdfSigner) task).start();
    }

    public final void SelectSignerEx(Activity activity, String userId, String password,
                        String provider, long signFlag, PortalResponse resultMapper) {
        // 0x1000 in signFlag means no password is needed
        if ((signFlag & 0x1000L) == 0x1000L || (password != null && !password.isEmpty()
                && (signFlag & 0x1000L) != 0x1000L)) {
            // Reached when bit 0x1000 is set or the password is non-empty. For example, signFlag
            // 0x1001 goes straight through, while signFlag 0x0001 with a null or empty password
            // opens the dialog.
            runSignerSelect(activity, userId, password, provider, signFlag, resultMapper);
        } else {
            // On the dialog path the task starts only after a button is pressed, so this method
            // returns before any work begins.
            final View dialog = View.inflate(activity, R.layout.twid_dialog_custom_input_pwd, null);
            AlertDialog.Builder builder = DialogFactory.createBuilder(activity, dialog);
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    EditText cardPwd = dialog.findViewById(R.id.dialog_edit_pw);
                    // An empty field is sent as null, the same value the cancel button sends.
                    String pwd = null;
                    if (!cardPwd.getText().toString().equals("")) {
                        pwd = cardPwd.getText().toString();
                    }
                    startSignerSelect(activity, userId, pwd, provider, signFlag, resultMapper);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    startSignerSelect(activity, userId, null, provider, signFlag, resultMapper);
                }
            });
            builder.show();
        }
    }

    public final void GenerateSignature(Activity activity, String userId, String password, String provider, PortalResponse resultMapper) {
        CertTaskBase task = new CertSignTask(provider, userId, password).setContext(activity);
        task.resultMapper = resultMapper;
        ((CertSignTask) task).start();
    }

    public final void SignVerifyPKCS7(Activity activity, String[] strPKCS7, String strContent,
                         PortalResponse resultMapper) {
        CertTaskBase task = new Pkcs7Signer(strPKCS7, strContent).setContext(activity);
        task.resultMapper = resultMapper;
        ((Pkcs7Signer) task).start();
    }

    public final void DelectCert(Activity activity, String cert, PortalResponse resultMapper) {
        CertTaskBase task = new CertDeleteOperation(cert).setContext(activity);
        task.resultMapper = resultMapper;
        ((CertDeleteOperation) task).start();
    }

    public final void DoIDPaaSCertImport(Activity activity, String rocid, String notifyUrl, String pin, String PID, PortalResponse resultMapper) {
        CertTaskBase task = new CertImportTask(rocid, notifyUrl, pin, PID).setContext(activity);
        task.resultMapper = resultMapper;
        ((CertImportTask) task).start();
    }

    public final void DoIDPaaSCertCheck(Activity activity, String rocid, String notifyUrl, String pin, String PID, PortalResponse resultMapper) {
        CertTaskBase task = new CertQueryTask(rocid, notifyUrl, pin, PID).setContext(activity);
        task.resultMapper = resultMapper;
        ((CertQueryTask) task).start();
    }

    public final void QueryCertState(Activity activity, String userId, String param1, String param2, PortalResponse resultMapper) {
        // param2 is passed to the task ahead of param1.
        CertTaskBase task = new CertStateQueryTask(userId, param2, param1).setContext(activity);
        task.resultMapper = resultMapper;
        ((CertStateQueryTask) task).start();
    }

    public final void DoIDPaaSSign(Activity activity, String rocid, String pwd, String portalUrl, long signFlag, List<String> notAfter, PortalResponse resultMapper) {
        // notAfter is passed through to SignerSelectTask as given.
        CertTaskBase task = new SignerSelectTask(rocid, pwd, portalUrl, signFlag, notAfter).setContext(activity);
        task.resultMapper = resultMapper;

        ((SignerSelectTask) task).start();
    }

    public final void DoMidCert(Activity activity, String applicationDigest, String yyMMdd, String clause_, String rocid, MidReqParam midParam, String issuerLicense, String pwd, PortalResponse resultMapper) {
        // This uses setContext. It also passes rocid before clause_, the
        // reverse of this method's parameter list.
        CertTaskBase task = new CertEnrollFlow(applicationDigest, yyMMdd, rocid, clause_, midParam, issuerLicense, pwd).setContext(activity);
        task.resultMapper = resultMapper;

        ((CertEnrollFlow) task).start();
    }


    /**
     * Synchronized on this instance, so concurrent DoPaaSMID and DoMid calls on one proxy build
     * and start their tasks one at a time; the other MidAuth methods take no lock.
     */
    public final synchronized void DoPaaSMID(Activity activity, String mobile, String PID, String notifyUrl, MidReqParam reqParams, PortalResponse response) {
        // The PaaS variants pass true as MidAuth's last argument, and the plain variants pass
        // false.
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, true).setContext(activity);
        task.requestType = "KYCMatch";
        task.resultMapper = response;

        task.start();
    }

    public final synchronized void DoMid(Activity activity, String mobile, String PID, String notifyUrl, MidReqParam reqParams, PortalResponse response) {
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, false).setContext(activity);
        task.requestType = "KYCMatch";
        task.resultMapper = response;

        task.start();
    }

    public final void DoMidEx(Activity activity, String mobile, String PID, String notifyUrl, MidReqParam reqParams, PortalResponse response) {
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, false).setContext(activity);
        // Differs from DoMid only in the request type and in not being synchronized.
        task.requestType = "ExKYCMatch";
        task.resultMapper = response;

        task.start();
    }


    public final void DoPaaSMsisdnAuth(Activity activity, String mobile, String PID, String notifyUrl, String msisdn, PortalResponse response) {
        // Builds a request from the msisdn alone; the other three fields are empty strings.
        MidReqParam reqParams = new MidReqParam("", "", msisdn, "");
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, true).setContext(activity);
        task.requestType = "Authorize";
        task.resultMapper = response;
        task.start();
    }

    /**
     * Same as the msisdn overload, but uses the caller's full request parameters.
     */
    public final void DoPaaSMsisdnAuth(Activity activity, String mobile, String PID, String notifyUrl, MidReqParam reqParams, PortalResponse response) {
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, true).setContext(activity);
        task.requestType = "Authorize";
        task.resultMapper = response;
        task.start();
    }

    public final void DoMsisdnAuth(Activity activity, String mobile, String PID, String notifyUrl, String msisdn, PortalResponse response) {
        // Same as DoPaaSMsisdnAuth except that it passes false as MidAuth's last argument.
        MidReqParam reqParams = new MidReqParam("", "", msisdn, "");
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, false).setContext(activity);
        task.requestType = "Authorize";
        task.resultMapper = response;
        task.start();
    }

    public final void DoMsisdnAuth(Activity activity, String mobile, String PID, String notifyUrl, MidReqParam reqParams, PortalResponse response) {
        MidAuth task = new MidAuth(reqParams, PID, mobile, notifyUrl, false).setContext(activity);
        task.requestType = "Authorize";
        task.resultMapper = response;
        task.start();
    }

    public final void ChangePin(
            final Activity activity,
            final String idno,
            final String pin,
            final String oldPin,
            final String newPin,
            final PortalResponse resultMapper
    ) {
        // The dialog is shown only when both pins are null or empty. Otherwise both are passed
        // straight to runPaaSCertOperation.
        if (
                (oldPin == null && newPin == null) ||
                        (TextUtils.isEmpty(oldPin) && TextUtils.isEmpty(newPin))
        ) {
            // The dialog has old, new and confirm fields; nothing runs until a button is pressed.
            final View dialog = View.inflate(
                    activity, R.layout.twid_dialog_custom_pwd_change, null
            );
            AlertDialog.Builder builder = DialogFactory.createBuilder(activity, dialog);

            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    EditText oldPwd = dialog.findViewById(R.id.dialog_edit_oldpw);
                    EditText newPwd = dialog.findViewById(R.id.dialog_edit_pw);
                    EditText confirmPwd = dialog.findViewById(R.id.dialog_edit_confirmpw);

                    if (
                            oldPwd.getText().toString().matches("") || newPwd.getText().toString().matches("") ||
                                    !newPwd.getText().toString().equals(confirmPwd.getText().toString())
                    ) {
                        // If the old or new field is empty, or the confirm field differs from the
                        // new one, an all-empty request is sent instead of the typed values, the
                        // same as cancel.
                        startCertOperation(activity, "", "", "", "", resultMapper);
                    } else {
                        // Sent in the order idno, pin, old, new, which runPaaSCertOperation maps
                        // to operation, param1, param2 and param3.
                        startCertOperation(
                                activity,
                                idno, pin,
                                oldPwd.getText().toString(), newPwd.getText().toString(),
                                resultMapper
                        );
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    startCertOperation(activity, "", "", "", "", resultMapper);
                }
            });

            builder.show();
        } else {
            // Either pin being non-empty skips the dialog, so a lone old or new pin is passed on
            // as given.
            runPaaSCertOperation(activity, idno, pin, oldPin, newPin, resultMapper);
        }
    }

    public final void DoCert(
            final Activity activity,
            final String idno,
            final String pin,
            final String pwd,
            final String TWID,
            final PortalResponse resultMapper
    ) {
        // A null or empty pwd opens a password dialog; otherwise runCertImport runs at once.
        if (pwd == null || pwd.isEmpty()) {
            final View dialog = View.inflate(activity, R.layout.twid_dialog_custom_input_pwd, null);
            AlertDialog.Builder builder = DialogFactory.createBuilder(activity, dialog);

            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    EditText cardPwd = dialog.findViewById(R.id.dialog_edit_pw);
                    // An empty field is sent as null on confirm, while cancel sends an empty
                    // string, so the task can receive two different "no password" values.
                    String tmpData = null;
                    if (!cardPwd.getText().toString().equals("")) {
                        tmpData = cardPwd.getText().toString();
                    }
                    runCertOperation(activity, idno, pin, tmpData, TWID, resultMapper);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dia, int which) {
                    runCertOperation(activity, idno, pin, "", TWID, resultMapper);
                }
            });

            builder.show();
        } else {
            runCertImport(activity, idno, pin, pwd, TWID, resultMapper);
        }
    }
}
