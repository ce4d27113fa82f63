package app.util;

/** The runtime's generator under the name CodeMapper reads it by: SeedGenerator's. */
public class RandomSource extends SeedGenerator {
}
