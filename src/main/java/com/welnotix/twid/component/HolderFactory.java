/*
 * Supplies DeviceInfo by taking an AppInfo from its provider and passing it through
 * AppModule.provideInfo. The result is the same object, and a null result is rejected by
 * checkNotNull.
 */
package com.welnotix.twid.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

// 提供參數，建構資訊儲存物件
public final class HolderFactory implements Factory<DeviceInfo> {
    /**
     * Stored here, but get calls the static provideInfo, so this instance is not read when
     * producing a value.
     */
    public final AppModule module;
    // desc: AppInfo(Context);
    public final Provider<AppInfo> infoProvider;

    public HolderFactory(AppModule module, Provider<AppInfo> infoProvider) {
        this.module = module;
        this.infoProvider = infoProvider;
    }

    public static HolderFactory create(AppModule module, Provider<AppInfo> appInfoProvider) {
        return new HolderFactory(module, appInfoProvider);
    }

    @Override
    public final DeviceInfo get() {
        return Preconditions.checkNotNull(AppModule.provideInfo(infoProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

}
