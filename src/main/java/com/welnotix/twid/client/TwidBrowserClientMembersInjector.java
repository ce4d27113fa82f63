/*
 * Fills the dependency fields of an existing TwidBrowserClient. injectMembers sets all eight at
 * once from its Provider fields, while each static inject method sets a single field from a value
 * already in hand; TwidBrowserClientFactory.get uses the static ones right after constructing a
 * client.
 */
package com.welnotix.twid.client;

import dagger.MembersInjector;

import javax.inject.Provider;

import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.component.DeviceInfo;

public final class TwidBrowserClientMembersInjector implements MembersInjector<TwidBrowserClient> {
  /**
   * These providers must be assigned before injectMembers runs, since it calls get() on each.
   */
  public Provider<TimeSync> callbackProvider;

  public Provider<TokenVerifier> verifierProvider;

  public Provider<DeviceInfo> deviceInfoProvider;

  public Provider<CertManager> certManagerProvider;

  public Provider<DeviceIdProvider> repositoryProvider;

  public Provider<CertService> certServiceProvider;

  public Provider<CertDetailsProvider> storeProvider;

  public Provider<TwidCrypto> cryptoProvider;

  @Override
  public void injectMembers(TwidBrowserClient instance) {
    // Each provider is asked once per injected instance, and whatever these fields held before is
    // overwritten.
    instance.callback = callbackProvider.get();
    instance.verifier = verifierProvider.get();
    instance.deviceInfo = deviceInfoProvider.get();
    instance.certManager = certManagerProvider.get();
    instance.repository = repositoryProvider.get();
    instance.certService = certServiceProvider.get();
    instance.store = storeProvider.get();
    instance.crypto = cryptoProvider.get();
  }

  /**
   * Assigns the value as given, with no null check, replacing whatever the field held; the other
   * static injectors below work the same way for their own field.
   */
  public static void injectCallback(TwidBrowserClient instance, TimeSync callback) {
    instance.callback = callback;
  }

  public static void injectVerifier(TwidBrowserClient instance, TokenVerifier verifier) {
    instance.verifier = verifier;
  }

  public static void injectDeviceInfo(TwidBrowserClient instance, DeviceInfo deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }

  public static void injectCertManager(TwidBrowserClient instance, CertManager certManager) {
    instance.certManager = certManager;
  }

  public static void injectRepository(TwidBrowserClient instance, DeviceIdProvider repository) {
    instance.repository = repository;
  }

  public static void injectCertService(TwidBrowserClient instance, CertService certService) {
    instance.certService = certService;
  }

  public static void injectStore(TwidBrowserClient instance, CertDetailsProvider store) {
    instance.store = store;
  }

  public static void injectCrypto(TwidBrowserClient instance, TwidCrypto crypto) {
    instance.crypto = crypto;
  }
}
