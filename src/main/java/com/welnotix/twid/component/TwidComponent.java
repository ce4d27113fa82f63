/*
 * Wires the object graph. The constructor builds one DoubleCheck-wrapped provider per binding,
 * each created from the providers it depends on, and the accessors read from them. DoubleCheck
 * caches, so each binding is created on its first get and shared for the life of this component.
 * createCrypto and createBrowserClient instead build a new object on every call and inject the
 * shared services into it.
 */
package com.welnotix.twid.component;

import android.content.Context;

import com.welnotix.twid.cert.AuthModule;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertServiceImpl;
import com.welnotix.twid.cert.CertServiceImplFactory;
import com.welnotix.twid.cert.CertServiceProvidesFactory;
import com.welnotix.twid.cert.CryptoServiceFactory;
import com.welnotix.twid.store.CertDatabase;
import com.welnotix.twid.store.CertRepository;
import com.welnotix.twid.store.DomainModule;
import com.welnotix.twid.store.RequestFactory;
import com.welnotix.twid.store.ServiceFactory;
import com.welnotix.twid.keys.CertModule;
import com.welnotix.twid.keys.CertServiceBindingFactory;
import com.welnotix.twid.keys.KeyProviderBindingFactory;
import com.welnotix.twid.keys.NamingProviderBindingFactory;
import com.welnotix.twid.keys.NamingProviderFactory;
import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.TwcaCertService;
import com.welnotix.twid.keys.CertServiceFactory;
import com.welnotix.twid.keys.TwidKeyProvider;
import com.welnotix.twid.keys.TwidKeyProviderFactory;
import com.welnotix.twid.keys.NamingProvider;
import com.welnotix.twid.keys.TwcaNamingProvider;
import com.welnotix.twid.client.CallbackFactory;
import com.welnotix.twid.client.TimeSync;
import com.welnotix.twid.client.CryptoBuilder;
import com.welnotix.twid.client.CryptoInjector;
import com.welnotix.twid.client.TwidBrowserClient;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.client.TwidModule;
import com.welnotix.twid.client.CertDetailsProvider;
import com.welnotix.twid.client.CertDetailsStore;
import com.welnotix.twid.client.CertDetailsStoreFactory;
import com.welnotix.twid.client.TokenVerifier;
import com.welnotix.twid.client.DeviceIdProvider;
import com.welnotix.twid.client.RepositoryFactory;
import com.welnotix.twid.client.StoreFactory;
import com.welnotix.twid.client.DeviceIdStore;
import com.welnotix.twid.client.DeviceIdStoreFactory;
import com.welnotix.twid.client.VerifierFactory;
import com.welnotix.twid.client.TwidBrowserClientFactory;
import com.welnotix.twid.client.TwidBrowserClientMembersInjector;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class TwidComponent implements TwidComponentApi {

    /**
     * Each provider is assigned once in the constructor. A factory keeps the provider object it
     * was given, so reassigning one of these public fields later does not reach factories already
     * built.
     */
    public Provider<Context> contextProvider;
    public Provider<AppInfo> appInfoProvider;
    public Provider<DeviceInfo> deviceInfoProvider;

    public Provider<TwcaNamingProvider> twcaNamingProvider;
    public Provider<NamingProvider> namingProvider;
    public Provider<TwidKeyProvider> twidKeyProvider;
    public Provider<KeyProvider> keyProvider;

    public Provider<CertDatabase> certDatabaseProvider;
    public Provider<CertRepository> certRepositoryProvider;

    public Provider<TwcaCertService> twcaCertServiceProvider;
    public Provider<com.welnotix.twid.keys.CertService> certServiceProvider;

    public Provider<TimeSync> timeSyncProvider;
    public Provider<TokenVerifier> tokenVerifierProvider;
    public Provider<CertManager> certManagerProvider;
    public Provider<DeviceIdStore> deviceIdStoreProvider;
    public Provider<DeviceIdProvider> deviceIdProvider;
    public Provider<CertServiceImpl> twidCertServiceProvider;
    public Provider<com.welnotix.twid.cert.CertService> twidCertServiceProvider2;
    public Provider<CertDetailsStore> certDetailsStoreProvider;
    public Provider<CertDetailsProvider> certDetailsProvider;

    /**
     * Sets seven shared services on a fresh TwidCrypto through CryptoInjector.inject overloads
     * selected by argument type. Each get returns the cached instance, so every crypto object
     * built here shares the same collaborators.
     */
    private TwidCrypto configureCrypto(TwidCrypto crypto) {
        CryptoInjector.inject(crypto, timeSyncProvider.get());
        CryptoInjector.inject(crypto, tokenVerifierProvider.get());
        CryptoInjector.inject(crypto, deviceInfoProvider.get());
        CryptoInjector.inject(crypto, certManagerProvider.get());
        CryptoInjector.inject(crypto, deviceIdProvider.get());
        CryptoInjector.inject(crypto, twidCertServiceProvider2.get());
        CryptoInjector.inject(crypto, certDetailsProvider.get());
        return crypto;
    }

    // 建構容器物件; 設定 Provider
    @SuppressWarnings("unchecked")
    public TwidComponent(AppModule appModule, CertModule configModule, DomainModule domainModule,
                         AuthModule authModule, TwidModule clientModule) {
        // 要求建構元件的 AppModule
        this.contextProvider = DoubleCheck.provider(ContextFactory.create(appModule));
        // Must come after contextProvider. The factory captures the field's value now, so swapping
        // these lines would hand it null and fail on its first get.
        this.appInfoProvider = DoubleCheck.provider(AppInfoFactory.create(contextProvider));
        // provideInfo returns its argument, so getInfo and appInfoProvider resolve to the same
        // cached AppInfo object.
        this.deviceInfoProvider = DoubleCheck.provider(HolderFactory.create(appModule, appInfoProvider));
        this.twcaNamingProvider = DoubleCheck.provider(NamingProviderFactory.create());
        // request NamingProviderBindingFactory
        this.namingProvider =
                DoubleCheck.provider(
                        NamingProviderBindingFactory.create(configModule,
                                twcaNamingProvider));
        // Needs both the context and the naming binding, so it follows namingProvider.
        this.twidKeyProvider = DoubleCheck.provider(TwidKeyProviderFactory.create(contextProvider, namingProvider));
        // request KeyProviderBindingFactory
        this.keyProvider =
                DoubleCheck.provider(
                        KeyProviderBindingFactory.create(configModule, twidKeyProvider));
        // Reads context, naming and key providers, so it must follow keyProvider; the repository
        // below in turn depends on this database.
        this.certDatabaseProvider = DoubleCheck.provider(RequestFactory.create(
                        domainModule,
                        contextProvider,
                        namingProvider,
                        keyProvider));
        this.certRepositoryProvider =
                DoubleCheck.provider(ServiceFactory.create(
                        domainModule,
                        certDatabaseProvider,
                        keyProvider,
                        namingProvider));
        // getCertService returns this keys-package binding, while crypto and browser clients
        // receive the separate cert-package service from twidCertServiceProvider2.
        this.twcaCertServiceProvider = DoubleCheck.provider(CertServiceFactory.create(contextProvider));
        // request CertServiceBindingFactory
        this.certServiceProvider =
                DoubleCheck.provider(CertServiceBindingFactory.create(configModule, twcaCertServiceProvider));
        // The time sync and token verifier come from clientModule alone, with no other providers.
        this.timeSyncProvider = DoubleCheck.provider(CallbackFactory.create(clientModule));
        this.tokenVerifierProvider = DoubleCheck.provider(VerifierFactory.create(clientModule));
        // Needs deviceInfo, repository and key providers, all assigned above.
        this.certManagerProvider = DoubleCheck.provider(CryptoServiceFactory.create(
                deviceInfoProvider, certRepositoryProvider, keyProvider));
        // The device ID store sits on the repository, and clientModule then exposes it as
        // DeviceIdProvider on the next line.
        this.deviceIdStoreProvider = DoubleCheck.provider(DeviceIdStoreFactory.create(certRepositoryProvider));
        this.deviceIdProvider = DoubleCheck.provider(RepositoryFactory.create(clientModule, deviceIdStoreProvider));
        // CertServiceImpl is built from key, repository and cert manager providers; the next line
        // binds it through authModule as the cert-package CertService.
        this.twidCertServiceProvider = DoubleCheck.provider(CertServiceImplFactory.create(keyProvider, certRepositoryProvider, certManagerProvider));
        this.twidCertServiceProvider2 = DoubleCheck.provider(CertServiceProvidesFactory.create(authModule, twidCertServiceProvider));
        // The details store needs only the context; clientModule turns it into the
        // CertDetailsProvider on the next line.
        this.certDetailsStoreProvider = DoubleCheck.provider(CertDetailsStoreFactory.create(contextProvider));
        this.certDetailsProvider = DoubleCheck.provider(StoreFactory.create(clientModule, certDetailsStoreProvider));
    }

    public TwidComponent(AppModule appModule, CertModule configModule, DomainModule domainModule,
                         AuthModule authModule, TwidModule clientModule, byte marker) {
        this(appModule, configModule, domainModule, authModule, clientModule);
    }

    @Override
    public final DeviceInfo getInfo() {
        return deviceInfoProvider.get();
    }

    @Override
    public final CertRepository getRepository() {
        return certRepositoryProvider.get();
    }
    @Override
    public final com.welnotix.twid.keys.CertService getCertService() { return certServiceProvider.get(); }
    @Override
    public final NamingProvider getNamingProvider() {
        return namingProvider.get();
    }

    @Override
    public final TwidCrypto createCrypto() {
        // CryptoBuilder.build supplies a new instance on each call, so callers never share a
        // TwidCrypto.
        return configureCrypto(CryptoBuilder.build());
    }

    @Override
    public final TwidBrowserClient createBrowserClient() {

        // Each call builds a new client. It gets the same cached services as createCrypto, plus
        // its own new TwidCrypto, which is built by the createCrypto call made last.
        TwidBrowserClient client = TwidBrowserClientFactory.newInstance();
        TwidBrowserClientMembersInjector.injectCallback(client, timeSyncProvider.get());
        TwidBrowserClientMembersInjector.injectVerifier(client, tokenVerifierProvider.get());
        TwidBrowserClientMembersInjector.injectDeviceInfo(client, deviceInfoProvider.get());
        TwidBrowserClientMembersInjector.injectCertManager(client, certManagerProvider.get());
        TwidBrowserClientMembersInjector.injectRepository(client, deviceIdProvider.get());
        TwidBrowserClientMembersInjector.injectCertService(client, twidCertServiceProvider2.get());
        TwidBrowserClientMembersInjector.injectStore(client, certDetailsProvider.get());
        TwidBrowserClientMembersInjector.injectCrypto(client, createCrypto());
        return client;
    }

    /**
     * Holds the five modules but has no build method; TwidCore fills in the missing modules and
     * calls the TwidComponent constructor itself.
     */
    public static final class Builder {
        // 設定元件內的 Module
        public AppModule appModule;
        public CertModule configModule;
        public DomainModule domainModule;
        public AuthModule authModule;
        public TwidModule clientModule;

        public Builder() {
        }

        public Builder(byte marker) {
            this();
        }
    }

}
