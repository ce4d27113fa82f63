/*
 * A Dagger factory that builds a new CertDetailsStore on each get, reading the Context from its
 * provider at that moment. The static create method only wraps the constructor.
 */
package com.welnotix.twid.client;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CertDetailsStoreFactory implements Factory<CertDetailsStore> {
    public final Provider<Context> contextProvider;

    public CertDetailsStoreFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public CertDetailsStore get() {
        return new CertDetailsStore(contextProvider.get());
    }

    public static CertDetailsStoreFactory create(Provider<Context> contextProvider) {
        return new CertDetailsStoreFactory(contextProvider);
    }
}
