package app.util;

/** The runtime's cached seed under this name: TwisterRandom's. */
public final class SlotRegister {
    public static int initSeed() {
        return TwisterRandom.randomInt();
    }
}
