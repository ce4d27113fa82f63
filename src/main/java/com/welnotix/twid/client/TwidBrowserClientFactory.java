/*
 * Builds a TwidBrowserClient with the no-argument constructor and then fills its eight
 * dependencies, each taken from its own Provider, through the static setters of
 * TwidBrowserClientMembersInjector.
 */
package com.welnotix.twid.client;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.component.DeviceInfo;

public final class TwidBrowserClientFactory implements Factory<TwidBrowserClient> {
  /**
   * All eight provider fields must be assigned before get() runs, since get() dereferences each
   * one.
   */
  public Provider<TimeSync> callbackProvider;

  public Provider<TokenVerifier> verifierProvider;

  public Provider<DeviceInfo> deviceInfoProvider;

  public Provider<CertManager> certManagerProvider;

  public Provider<DeviceIdProvider> repositoryProvider;

  public Provider<CertService> certServiceProvider;

  public Provider<CertDetailsProvider> storeProvider;

  public Provider<TwidCrypto> cryptoProvider;

  /**
   * Returns a client with none of its dependencies set.
   */
  public static TwidBrowserClient newInstance() {
    return new TwidBrowserClient();
  }

  @Override
  public TwidBrowserClient get() {
    // Every get() makes a new client and calls each provider once for it, in the order listed.
    TwidBrowserClient client = new TwidBrowserClient();
    TwidBrowserClientMembersInjector.injectCallback(client, callbackProvider.get());
    TwidBrowserClientMembersInjector.injectVerifier(client, verifierProvider.get());
    TwidBrowserClientMembersInjector.injectDeviceInfo(client, deviceInfoProvider.get());
    TwidBrowserClientMembersInjector.injectCertManager(client, certManagerProvider.get());
    TwidBrowserClientMembersInjector.injectRepository(client, repositoryProvider.get());
    TwidBrowserClientMembersInjector.injectCertService(client, certServiceProvider.get());
    TwidBrowserClientMembersInjector.injectStore(client, storeProvider.get());
    TwidBrowserClientMembersInjector.injectCrypto(client, cryptoProvider.get());
    return client;
  }
}
