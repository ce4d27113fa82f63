/*
 * Dagger factory that builds a CertDatabase by calling DomainModule.provideRequest with a context,
 * naming provider and key provider fetched from their providers on each get. It caches nothing:
 * every get builds a new database object, so any sharing depends on how the factory is used.
 */
package com.welnotix.twid.store;

import android.content.Context;

import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.NamingProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RequestFactory implements Factory<CertDatabase> {
  public final DomainModule module;
  public final Provider<Context> contextProvider;
  public final Provider<NamingProvider> namingProvider;
  public final Provider<KeyProvider> keyProvider;

  public RequestFactory(DomainModule module, Provider<Context> contextProvider, Provider<NamingProvider> namingProvider, Provider<KeyProvider> keyProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.namingProvider = namingProvider;
    this.keyProvider = keyProvider;
  }

  @Override
  public CertDatabase get() {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideRequest(contextProvider.get(), namingProvider.get(), keyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RequestFactory create(DomainModule module, Provider<Context> contextProvider, Provider<NamingProvider> namingProvider, Provider<KeyProvider> keyProvider) {
    return new RequestFactory(module, contextProvider, namingProvider, keyProvider);
  }
}
