/*
 * Sets up the web crypto module and hands out clients bound to it. initWeb checks its arguments,
 * initializes TwidCore, then calls initWebData, which writes one default WebView web record to the
 * repository, reads it back from the webs table and keeps it in the static webInfo.
 * newTwidBrowserClient attaches that webInfo to each browser client it creates. isInitialized,
 * newTwidBrowserClient and newTwidCrypto all depend on TwidCore having a component, and every
 * public static method is synchronized on the class.
 */
package com.welnotix.twid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.core.R;
import com.welnotix.twid.store.CertException;
import com.welnotix.twid.store.CertRepository;
import com.welnotix.twid.store.model.WebInfo;
import com.welnotix.twid.store.model.WebKey;
import com.welnotix.twid.store.model.WebRecord;
import com.welnotix.twid.model.type.IntRange;
import com.welnotix.twid.util.EventBusHolder;
import com.welnotix.twid.util.Outcome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwidWebCrypto {

    public final static Logger logger = LoggerFactory.getLogger(TwidWebCrypto.class);
    /**
     * Set by initWebData from the row read back after the insert; stays null until then.
     */
    public static WebInfo webInfo;

    /**
     * Clear the saved password cache.
     */
    public static void clearPwdCache() {
        // Posts a Failure outcome on the shared event bus; nothing else is done here.
        EventBusHolder.postEvent(new Outcome.Failure());
    }

    /**
     * Initialize the web crypto module.
     *
     * @param AppliContext context
     * @param comNo Business unit ID
     * @param comName Business unit name
     */
    public static synchronized void initWeb(Context AppliContext, String comNo, String comName, String salt) {
        initWeb(AppliContext, comNo, comName, salt, null);
    }

    public static synchronized void initWeb(Context appliContext, String comNo, String comName, String salt, String deviceModel) {

        if (appliContext == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (TextUtils.isEmpty(comNo)) {
            throw new IllegalArgumentException("comNo is required");
        }

        // A null name becomes empty because it fills both desc and com of the default web.
        if (comName == null) {
            comName = "";
        }

        TwidCore.initialize(appliContext); //core init should be at first

        // Needs the core component set up above, since it reads the repository from it; throws
        // TwidRuntimeException if the default web could not be inserted.
        initWebData(appliContext, comNo, comName);

        // The salt is stored as the vendor code; null or empty keeps the current one.
        if (!TextUtils.isEmpty(salt))
            TwidCore.getComponent().getInfo().setVendorCode(salt);

        if (!TextUtils.isEmpty(deviceModel))
            TwidCore.getComponent().getInfo().setDeviceModel(deviceModel);

        try { //refresh when flag 2 is set, check flag 1 when phone state permission is granted
            CertRepository repository = TwidCore.getComponent().getRepository();

            if (repository.keyProvider.initDeviceKey(2)) {
                repository.refresh();
            }

            int phoneStatePermissionState = ContextCompat.checkSelfPermission(appliContext, Manifest.permission.READ_PHONE_STATE);
            if (phoneStatePermissionState == PackageManager.PERMISSION_GRANTED) {
                repository.keyProvider.initDeviceKey(1);
            }
        } catch (Exception e) {
            // Any failure in the device key setup is only logged, so initWeb still completes
            // normally.
            logger.error("", e);
        }
    }

    /**
     * Builds the default WebView web record, syncs it into the repository, then queries the webs
     * table by its sn and stores the parsed row in webInfo. The sn comes from the integer resource
     * twid_setting_webview_default_web_sn.
     */
    public synchronized static void initWebData(Context appliContext, String comNo, String comName) {
        logger.info("insert webview default web data");

        /** add default web for WebView */
        long webviewDefaultSn = appliContext.getResources().getInteger(R.integer.twid_setting_webview_default_web_sn);
        CertRepository repository = TwidCore.getComponent().getRepository();

        boolean hasInsert = false;
        // Empty, so the sync is given nothing to delete.
        List<WebKey> delList = Collections.emptyList();
        List<WebRecord> webRecords = new ArrayList<>();

        WebRecord webView = new WebRecord();
        webView.sn = webviewDefaultSn;
        webView.url = "";
        webView.desc = comName;
        webView.com = comName;
        webView.comNo = comNo;
        webView.state = 1;
        webView.kind = 1;
        webView.certLevel = IntRange.parse("");
        webView.authLevel = IntRange.parse("");
        webView.businessCode = "";
        webView.twidRule = "";
        webView.outerRule = "*";
        webView.isWebview = 1;
        webView.allowWebSn = "";
        logger.info("web to add: {}", webView);
        webView.autoApplyCert = 0;
        webView.isLoading = 1;
        webView.isDeviceBound = 0;
        webView.isNeedPwd = 0;
        webView.isShowPartnerList = 1;
        webRecords.add(webView);

        try {
            boolean inserted = repository.syncWebs(delList, webRecords);
            CertRepository.log.trace("getWebInfo by sn: {}", webviewDefaultSn);
            String[] columns = {"sn", "url", "desc", "com", "comno", "state", "kind", "certlevel", "authlevel",
                    "businesscode", "twidrule", "outerrule", "icon", "iswebview", "allowwebsn", "authiv",
                    "autoapplycert", "isloading", "isdevicebound", "isneedpwd", "isshowpartnerlist"};
            String selection = "sn=" + webviewDefaultSn;
            Cursor cursor = repository.db.query("webs", columns, selection, null, null, null, null);
            // No row means the record was not written, which is raised as a CertException and ends
            // in the runtime exception below.
            if (!cursor.moveToNext()) {
                cursor.close();
                throw new CertException("web info not exist for sn " + webviewDefaultSn);
            }
            WebInfo info = CertRepository.readWebInfo(cursor);
            cursor.close();
            // webInfo and hasInsert are only set once the row has been read, so a CertException
            // leaves both as they were.
            webInfo = info;
            hasInsert = inserted;
        } catch (CertException e) {
            logger.error("", e);
        }

        // Fails if syncWebs returned false or any CertException was caught above.
        if (!hasInsert) {
            throw new TwidRuntimeException("failed to insert webview default web data");
        }
    }

    public synchronized static boolean isInitialized() {
        // Depends only on TwidCore having a component, not on webInfo being loaded.
        return TwidCore.getComponent() != null;
    }

    /**
     * Creates a browser client bound to the default web info.
     */
    public synchronized static TwidBrowserClient newTwidBrowserClient() {
        if (TwidCore.getComponent() == null) {
            throw new IllegalStateException("not initialized");
        }

        TwidBrowserClient browserClient = TwidCore.getComponent().createBrowserClient();
        // Uses the webInfo loaded by initWebData; it is null if that load never succeeded.
        browserClient.setWebInfo(webInfo);

        return browserClient;
    }

    /**
     * Creates a crypto client.
     */
    public synchronized static TwidCrypto newTwidCrypto() {
        if (TwidCore.getComponent() == null) {
            throw new IllegalStateException("not initialized");
        }
        return TwidCore.getComponent().createCrypto();
    }
}
