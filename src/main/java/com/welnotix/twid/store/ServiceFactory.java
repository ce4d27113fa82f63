/*
 * Dagger factory that builds a CertRepository through DomainModule.provideService, pulling the
 * database, key provider and naming provider on every get. Nothing is cached, so each get builds a
 * new repository, and that repository opens the database again. create only wraps the constructor.
 */
package com.welnotix.twid.store;

import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.NamingProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceFactory implements Factory<CertRepository> {
  public final DomainModule module;
  public final Provider<CertDatabase> databaseProvider;
  public final Provider<KeyProvider> keyProvider;
  public final Provider<NamingProvider> namingProvider;

  public ServiceFactory(DomainModule module, Provider<CertDatabase> databaseProvider, Provider<KeyProvider> keyProvider, Provider<NamingProvider> namingProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
    this.keyProvider = keyProvider;
    this.namingProvider = namingProvider;
  }

  @Override
  public CertRepository get() {
    // The argument order puts keys before naming, matching provideService's parameters.
    return Preconditions.checkNotNull(module.provideService(databaseProvider.get(), keyProvider.get(), namingProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ServiceFactory create(DomainModule module, Provider<CertDatabase> databaseProvider, Provider<KeyProvider> keyProvider, Provider<NamingProvider> namingProvider) {
    return new ServiceFactory(module, databaseProvider, keyProvider, namingProvider);
  }
}
