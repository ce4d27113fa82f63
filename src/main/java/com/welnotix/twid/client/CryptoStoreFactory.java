package com.welnotix.twid.client;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CryptoStoreFactory implements Factory<CryptoStore> {
    public final Provider<Context> contextProvider;

    public CryptoStoreFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public CryptoStore get() {
        return new CryptoStore(contextProvider.get());
    }

    public static CryptoStoreFactory create(Provider<Context> contextProvider) {
        return new CryptoStoreFactory(contextProvider);
    }
}
