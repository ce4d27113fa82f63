package com.welnotix.twid.client;

/**
 * Creates the crypto client that TwidComponent then fills through CryptoInjector.
 */
public final class CryptoBuilder {
    public static TwidCrypto build() {
        return new TwidCrypto();
    }
}
