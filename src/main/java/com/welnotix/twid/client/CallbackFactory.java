/*
 * Supplies TimeSync objects by calling provideCallback on the held TwidModule each time get()
 * runs, so every call yields a fresh instance.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CallbackFactory implements Factory<TimeSync> {
  public final TwidModule module;

  public CallbackFactory(TwidModule module) {
    this.module = module;
  }

  @Override
  public TimeSync get() {
    // A null from the module throws NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.provideCallback(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CallbackFactory create(TwidModule module) {
    return new CallbackFactory(module);
  }
}
