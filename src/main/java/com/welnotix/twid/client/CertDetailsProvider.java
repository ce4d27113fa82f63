package com.welnotix.twid.client;

import com.welnotix.twid.model.cert.CertDetails;
import com.welnotix.twid.model.cert.CertRecord;

import java.util.List;

/**
 * Certificate details as the client shows them.
 */
public interface CertDetailsProvider {
    CertDetails getCertDetails(long certId);

    List<CertDetails> toCertDetailsList(List<CertRecord> records);
}
