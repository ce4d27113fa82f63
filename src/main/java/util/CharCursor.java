package util;

/**
 * Walks a string one code point at a time, as the code-hardening runtime's loops read their
 * literals.
 */
public final class CharCursor {
    private final String text;
    private int position;

    public CharCursor(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        return position < text.length();
    }

    public int nextChar() {
        int ch = text.codePointAt(position);
        position += Character.charCount(ch);
        return ch;
    }
}
