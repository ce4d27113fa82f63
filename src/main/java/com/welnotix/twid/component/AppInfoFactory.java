/*
 * Builds a new AppInfo on every get call from the Context its provider returns. It caches nothing
 * itself, so TwidComponent wraps it in DoubleCheck to share one instance.
 */
package com.welnotix.twid.component;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppInfoFactory implements Factory<AppInfo> {

    public final Provider<Context> contextProvider;

    public AppInfoFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AppInfoFactory create(Provider<Context> mContextProvider) {
        return new AppInfoFactory(mContextProvider);
    }

    @Override
    public final AppInfo get() {
        return new AppInfo(contextProvider.get());
    }

}
