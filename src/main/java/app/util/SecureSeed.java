package app.util;

/** The runtime's cached seed under this name: SeedGenerator's. */
public final class SecureSeed {
    public static int nextSecureInt() {
        return SeedGenerator.seedInt();
    }
}
