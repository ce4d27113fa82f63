/*
 * Builds a TwidKeyProvider from injected Context and NamingProvider providers; each get()
 * constructs a new instance, so the key derivation and resource lookup in that constructor run on
 * every call.
 */
package com.welnotix.twid.keys;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TwidKeyProviderFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<NamingProvider> namingProvider;

  public TwidKeyProviderFactory(Provider<Context> contextProvider,
      Provider<NamingProvider> namingProvider) {
    this.contextProvider = contextProvider;
    this.namingProvider = namingProvider;
  }

  @Override
  public Object get() {
    // The NamingProvider must be usable when this runs, since the constructor reads its naming
    // values immediately.
    return new TwidKeyProvider(contextProvider.get(), namingProvider.get());
  }

  public static TwidKeyProviderFactory create(Provider<Context> contextProvider,
      Provider<NamingProvider> namingProvider) {
    return new TwidKeyProviderFactory(contextProvider, namingProvider);
  }
}
