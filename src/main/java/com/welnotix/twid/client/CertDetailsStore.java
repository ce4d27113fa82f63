/*
 * Looks up certificate details through the repository of the component that TwidCore holds, and
 * turns lists of records into lists of details. A CertException from the lookup is logged as a
 * warning before the method gives up.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.model.cert.CertDetails;
import com.welnotix.twid.model.cert.CertRecord;
import com.welnotix.twid.store.CertException;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads certificate details from the component's repository.
 */
@Singleton
public class CertDetailsStore implements CertDetailsProvider {
    public Context context;

    @Inject
    public CertDetailsStore(Context context) {
        this.context = context;
    }

    /**
     * Null when the certificate cannot be read.
     */
    @Override
    public CertDetails getCertDetails(long certId) {
        // The repository is fetched from TwidCore on every call and is not kept in a field.
        try {
            return TwidCore.getComponent().getRepository().findCert(certId);
        } catch (CertException e) {
            TwidCrypto.LOG.warn("getCertDetails error: ", e);
            return null;
        }
    }

    @Override
    public List<CertDetails> toCertDetailsList(List<CertRecord> records) {
        // Copies the record references into a new list, so later changes to either list do not
        // affect the other. A null list throws NullPointerException.
        return new ArrayList<CertDetails>(records);
    }
}
