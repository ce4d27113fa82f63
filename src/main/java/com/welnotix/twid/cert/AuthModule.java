package com.welnotix.twid.cert;

import dagger.Module;

/**
 * Provides the cert service (see CertServiceProvidesFactory).
 */
@Module
public class AuthModule {
}
