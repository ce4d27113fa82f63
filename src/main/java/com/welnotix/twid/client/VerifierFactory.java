/*
 * Supplies a TokenVerifier by calling provideVerifier on the held module for each get(), so
 * callers receive a new verifier every time.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VerifierFactory implements Factory<TokenVerifier> {
  public final TwidModule module;

  public VerifierFactory(TwidModule module) {
    this.module = module;
  }

  @Override
  public TokenVerifier get() {
    // A null from the module throws NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.provideVerifier(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static VerifierFactory create(TwidModule module) {
    return new VerifierFactory(module);
  }
}
