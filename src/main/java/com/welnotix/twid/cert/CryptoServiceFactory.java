/*
 * Creates CertManager instances for dependency injection, pulling a device info, repository and
 * key provider from its providers on every get call.
 */
package com.welnotix.twid.cert;

import com.welnotix.twid.component.DeviceInfo;
import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.store.CertRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CryptoServiceFactory implements Factory<CertManager> {

    public final Provider<CertRepository> repositoryProvider;
    public final Provider<KeyProvider> keyManagerProvider;
    public final Provider<DeviceInfo> deviceInfoProvider;

    /**
     * The constructor and create() take deviceInfoProvider first, in a different order from the field
     * declarations.
     */
    public CryptoServiceFactory(Provider<DeviceInfo> deviceInfoProvider, Provider<CertRepository> repositoryProvider, Provider<KeyProvider> keyManagerProvider) {
        this.keyManagerProvider = keyManagerProvider;
        this.repositoryProvider = repositoryProvider;
        this.deviceInfoProvider = deviceInfoProvider;
    }

    public static CryptoServiceFactory create(Provider<DeviceInfo> deviceInfoProvider, Provider<CertRepository> repositoryProvider, Provider<KeyProvider> keyManagerProvider) {
        return new CryptoServiceFactory(deviceInfoProvider, repositoryProvider, keyManagerProvider);
    }

    @Override
    public final CertManager get() {
        // Each call draws fresh values from the three providers and builds a new CertManager,
        // passing device info first.
        return new CertManager(deviceInfoProvider.get(), repositoryProvider.get(), keyManagerProvider.get());
    }

}
