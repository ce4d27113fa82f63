/*
 * Accessors for the component graph's device info, repository, cert service and naming provider,
 * plus createCrypto and createBrowserClient, which hand out the two clients.
 */
package com.welnotix.twid.component;

import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.keys.CertService;
import com.welnotix.twid.keys.NamingProvider;
import com.welnotix.twid.store.CertRepository;

/**
 * What TwidCore hands out from the object graph.
 */
public interface TwidComponentApi {
    DeviceInfo getInfo();

    CertRepository getRepository();

    CertService getCertService();

    NamingProvider getNamingProvider();

    TwidCrypto createCrypto();

    TwidBrowserClient createBrowserClient();
}
