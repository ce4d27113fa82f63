/*
 * Builds CertServiceImpl for dependency injection: get draws a key provider, repository and
 * CertManager from the three providers on each call and passes them to the constructor in that
 * order.
 */
package com.welnotix.twid.cert;

import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.store.CertRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CertServiceImplFactory implements Factory<CertServiceImpl> {

    public final Provider<KeyProvider> keyManagerProvider;
    public final Provider<CertRepository> repositoryProvider;
    public final Provider<CertManager> pinCheckerProvider;

    public CertServiceImplFactory(Provider<KeyProvider> keyManagerProvider, Provider<CertRepository> repositoryProvider, Provider<CertManager> pinCheckerProvider) {
        this.keyManagerProvider = keyManagerProvider;
        this.repositoryProvider = repositoryProvider;
        this.pinCheckerProvider = pinCheckerProvider;
    }

    /**
     * Static creator that only forwards to the constructor, keeping the same argument order.
     */
    public static CertServiceImplFactory create(Provider<KeyProvider> keyManagerProvider, Provider<CertRepository> repositoryProvider, Provider<CertManager> pinCheckerProvider) {
        return new CertServiceImplFactory(keyManagerProvider, repositoryProvider, pinCheckerProvider);
    }

    @Override
    public final CertServiceImpl get() {
        return new CertServiceImpl(keyManagerProvider.get(), repositoryProvider.get(), pinCheckerProvider.get());
    }

}
