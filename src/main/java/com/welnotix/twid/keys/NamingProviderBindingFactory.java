/*
 * Supplies the NamingProvider binding by returning the TwcaNamingProvider from its provider under
 * the interface type.
 */
package com.welnotix.twid.keys;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NamingProviderBindingFactory implements Factory {
  public final CertModule module;

  public final Provider<TwcaNamingProvider> namingProviderProvider;

  public NamingProviderBindingFactory(CertModule module,
      Provider<TwcaNamingProvider> namingProviderProvider) {
    this.module = module;
    this.namingProviderProvider = namingProviderProvider;
  }

  @Override
  public Object get() {
    // A null from the provider makes checkNotNull throw NullPointerException with this message
    // instead of returning it.
    return (NamingProvider) Preconditions.checkNotNull(namingProviderProvider.get(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NamingProviderBindingFactory create(CertModule module,
      Provider<TwcaNamingProvider> namingProviderProvider) {
    return new NamingProviderBindingFactory(module, namingProviderProvider);
  }
}
