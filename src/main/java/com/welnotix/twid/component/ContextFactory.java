/*
 * Supplies the Context stored in an AppModule, reading the field on each get call. A null context
 * therefore fails at get time with checkNotNull's NullPointerException, not when the factory is
 * created.
 */
package com.welnotix.twid.component;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

// 建構式有 Module 參數
// 要求元件的 Module
public final class ContextFactory implements Factory<Context> {

	public final AppModule module;

	public ContextFactory(AppModule module) {
		this.module = module;
	}


	public static ContextFactory create(AppModule module) {
		return new ContextFactory(module);
	}

	@Override
	public final Context get() {
		return Preconditions.checkNotNull(module.context, "Cannot return null from a non-@Nullable @Provides method");
	}

}
