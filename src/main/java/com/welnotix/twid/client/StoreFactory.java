/*
 * Supplies the CertDetailsProvider by taking a CertDetailsStore from storeProvider and handing it
 * through the static TwidModule.provideStore, which returns the same object.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StoreFactory implements Factory<CertDetailsProvider> {
  public final TwidModule module;

  public final Provider<CertDetailsStore> storeProvider;

  public StoreFactory(TwidModule module, Provider<CertDetailsStore> storeProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
  }

  @Override
  public CertDetailsProvider get() {
    // Each get() queries storeProvider anew; a null result throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(TwidModule.provideStore(storeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static StoreFactory create(TwidModule module, Provider<CertDetailsStore> storeProvider) {
    return new StoreFactory(module, storeProvider);
  }
}
