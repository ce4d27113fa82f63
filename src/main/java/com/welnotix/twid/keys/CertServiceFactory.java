/*
 * Builds the concrete TwcaCertService from an injected Context; each get() constructs a new
 * instance, so the native library load and hash-type setup in that constructor run on every call.
 */
package com.welnotix.twid.keys;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CertServiceFactory implements Factory {
  public final Provider<Context> contextProvider;

  public CertServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    return new TwcaCertService(contextProvider.get());
  }

  public static CertServiceFactory create(Provider<Context> contextProvider) {
    return new CertServiceFactory(contextProvider);
  }
}
