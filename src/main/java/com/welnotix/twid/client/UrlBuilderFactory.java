package com.welnotix.twid.client;

import com.welnotix.twid.store.CertRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UrlBuilderFactory implements Factory<UrlBuilder> {
    public final Provider<CertRepository> repositoryProvider;

    public UrlBuilderFactory(Provider<CertRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public UrlBuilder get() {
        return new UrlBuilder(repositoryProvider.get());
    }

    public static UrlBuilderFactory create(Provider<CertRepository> repositoryProvider) {
        return new UrlBuilderFactory(repositoryProvider);
    }
}
