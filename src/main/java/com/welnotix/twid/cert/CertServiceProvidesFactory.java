/*
 * Exposes the CertServiceImpl from serviceProvider as a CertService binding.
 */
package com.welnotix.twid.cert;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CertServiceProvidesFactory implements Factory<CertService>{

    public final AuthModule module;
    public final Provider<CertServiceImpl> serviceProvider;

    public CertServiceProvidesFactory(AuthModule module, Provider<CertServiceImpl> serviceProvider) {
        this.module = module;
        this.serviceProvider = serviceProvider;
    }

    public static CertServiceProvidesFactory create(AuthModule module, Provider<CertServiceImpl> serviceProvider) {
        return new CertServiceProvidesFactory(module, serviceProvider);
    }

    @Override
    public final  CertService get() {
        // A null from serviceProvider makes checkNotNull throw with the given message rather than
        // handing null to callers.
        return (CertService) Preconditions.checkNotNull(serviceProvider.get(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
