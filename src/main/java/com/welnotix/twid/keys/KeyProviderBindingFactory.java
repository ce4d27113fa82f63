/*
 * Supplies the KeyProvider binding by returning the TwidKeyProvider from its provider under the
 * interface type.
 */
package com.welnotix.twid.keys;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class KeyProviderBindingFactory implements Factory {
  public final CertModule module;

  public final Provider<TwidKeyProvider> keyProviderProvider;

  public KeyProviderBindingFactory(CertModule module,
      Provider<TwidKeyProvider> keyProviderProvider) {
    this.module = module;
    this.keyProviderProvider = keyProviderProvider;
  }

  @Override
  public Object get() {
    // Preconditions.checkNotNull throws NullPointerException with this message when the provider
    // returns null, so consumers never receive a null KeyProvider.
    return (KeyProvider) Preconditions.checkNotNull(keyProviderProvider.get(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static KeyProviderBindingFactory create(CertModule module,
      Provider<TwidKeyProvider> keyProviderProvider) {
    return new KeyProviderBindingFactory(module, keyProviderProvider);
  }
}
