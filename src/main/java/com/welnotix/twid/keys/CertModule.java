package com.welnotix.twid.keys;

import dagger.Module;

/**
 * Binds the TWCA naming provider, key provider and cert service (see the *BindingFactory classes).
 */
@Module
public class CertModule {
}
