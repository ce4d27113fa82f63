/*
 * A Dagger factory that builds a new DeviceIdStore on each get, reading the CertRepository from
 * its provider at that moment. The static create method only wraps the constructor.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.store.CertRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceIdStoreFactory implements Factory<DeviceIdStore> {
    public final Provider<CertRepository> repositoryProvider;

    public DeviceIdStoreFactory(Provider<CertRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public DeviceIdStore get() {
        return new DeviceIdStore(repositoryProvider.get());
    }

    public static DeviceIdStoreFactory create(Provider<CertRepository> repositoryProvider) {
        return new DeviceIdStoreFactory(repositoryProvider);
    }
}
