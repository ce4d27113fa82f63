/*
 * Supplies the CertService binding for dependency injection by taking the TwcaCertService from its
 * provider and returning it under the interface type, throwing NullPointerException if the
 * provider yields null.
 */
package com.welnotix.twid.keys;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CertServiceBindingFactory implements Factory {
  public final CertModule module;

  public final Provider<TwcaCertService> certServiceProvider;

  public CertServiceBindingFactory(CertModule module,
      Provider<TwcaCertService> certServiceProvider) {
    this.module = module;
    this.certServiceProvider = certServiceProvider;
  }

  @Override
  public Object get() {
    // The cast only changes the static type; a null from the provider is rejected here, so
    // consumers never receive a null CertService.
    return (CertService) Preconditions.checkNotNull(certServiceProvider.get(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CertServiceBindingFactory create(CertModule module,
      Provider<TwcaCertService> certServiceProvider) {
    return new CertServiceBindingFactory(module, certServiceProvider);
  }
}
