/*
 * Holds the Context given to the component and binds DeviceInfo to AppInfo through a static method
 * that returns the same object upcast.
 */
package com.welnotix.twid.component;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

// 提供 Context 物件與 Package 資訊
@Module
public class AppModule {

    public Context context;

    // ctor
    public AppModule(Context mContext) {
        this.context = mContext;
    }

    @Provides
    @Singleton
    public static DeviceInfo provideInfo(AppInfo mInfo) {
        return (DeviceInfo) mInfo;
    }

}
