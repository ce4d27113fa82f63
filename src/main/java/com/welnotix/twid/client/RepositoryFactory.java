package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryFactory implements Factory<JsBridge> {
  public final TwidModule module;

  public final Provider<UrlBuilder> repositoryProvider;

  public RepositoryFactory(TwidModule module, Provider<UrlBuilder> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public JsBridge get() {
    // provideRepository is static, so the module field is not read. Each get() asks
    // repositoryProvider again.
    return Preconditions.checkNotNull(TwidModule.provideRepository(repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RepositoryFactory create(TwidModule module, Provider<UrlBuilder> repositoryProvider) {
    return new RepositoryFactory(module, repositoryProvider);
  }
}
