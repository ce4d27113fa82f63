/*
 * Dagger module providing one shared CertDatabase and one shared CertRepository. The repository is
 * built from that provided database, so it opens its connection through that single object.
 */
package com.welnotix.twid.store;

import android.content.Context;

import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.NamingProvider;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class DomainModule {

  @Provides
  @Singleton
  public CertDatabase provideRequest(Context context, NamingProvider naming, KeyProvider keys) {
    return new CertDatabase(context, naming, keys);
  }

  @Provides
  @Singleton
  public CertRepository provideService(CertDatabase database, KeyProvider keys, NamingProvider naming) {
    return new CertRepository(database, keys, naming);
  }
}
