package app.util;

/**
 * The code-point transform that the code-hardening runtime's loops apply to each character.
 * CodeMapper is the one transform the tree holds, so forIndex hands that out.
 */
public abstract class Transform {
    public static Transform forIndex(int codePoint) {
        return new CodeMapper();
    }

    public abstract int transform(int value);

    public abstract int wrap(int value);

    public abstract boolean isValid(int value);

    public abstract int getPeriod();
}
