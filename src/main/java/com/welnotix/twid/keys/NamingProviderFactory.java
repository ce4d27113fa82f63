/*
 * Stateless factory: create() always returns the shared INSTANCE, while each get() builds a new
 * TwcaNamingProvider.
 */
package com.welnotix.twid.keys;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NamingProviderFactory implements Factory {
  public static final NamingProviderFactory INSTANCE = new NamingProviderFactory();

  @Override
  public Object get() {
    return new TwcaNamingProvider();
  }

  public static NamingProviderFactory create() {
    return INSTANCE;
  }
}
