/*
 * Supplies the DeviceIdProvider by pulling a DeviceIdStore from the given Provider and passing it
 * through the static TwidModule.provideRepository, which returns it unchanged.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory<DeviceIdProvider> {
  public final TwidModule module;

  public final Provider<DeviceIdStore> repositoryProvider;

  public RepositoryFactory(TwidModule module, Provider<DeviceIdStore> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DeviceIdProvider get() {
    // No caching here: every get() asks repositoryProvider again, and a null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(TwidModule.provideRepository(repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RepositoryFactory create(TwidModule module, Provider<DeviceIdStore> repositoryProvider) {
    return new RepositoryFactory(module, repositoryProvider);
  }
}
