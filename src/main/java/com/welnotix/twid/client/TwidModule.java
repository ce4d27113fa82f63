/*
 * Dagger module that binds the two store classes to their provider interfaces as singletons and
 * supplies TimeSync and TokenVerifier implementations that consult nothing outside themselves.
 */
package com.welnotix.twid.client;

import dagger.Module;
import dagger.Provides;

import java.util.Date;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Module
public class TwidModule {

    private static final Logger logger = LoggerFactory.getLogger(TwidModule.class);

    /**
     * Singleton: the one DeviceIdStore serves as the DeviceIdProvider for the whole component.
     */
    @Provides
    @Singleton
    public static DeviceIdProvider provideRepository(DeviceIdStore deviceIdStore) {
        // Returns its argument unchanged, so the provider interface and the store are the same
        // object.
        return deviceIdStore;
    }

    @Provides
    @Singleton
    public static CertDetailsProvider provideStore(CertDetailsStore store) {
        return store;
    }

    /**
     * Dummy callback.
     */
    @Provides
    TimeSync provideCallback() {
        // A new anonymous instance on every call, since this method has no scope annotation.
        return new TimeSync() {
            @Override
            public void syncTime(Callback callback) {
                new Date();
                // Runs the callback at once on the calling thread, with no time source consulted.
                callback.run();
            }
        };
    }

    /**
     * Dummy token verifier.
     */
    @Provides
    TokenVerifier provideVerifier() {
        return new TokenVerifier() {
            @Override
            public boolean verify() {
                // Every verification passes; only a debug log line records the call.
                logger.debug("dummy token verifier called");
                return true;
            }
        };
    }
}
