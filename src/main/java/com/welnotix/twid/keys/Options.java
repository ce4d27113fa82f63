/*
 * Holds a mode number, 1 by default, and an enabled flag, false by default. The Builder sets these
 * on the one Options it owns and returns itself for chaining.
 */
package com.welnotix.twid.keys;

public final class Options {

    public boolean enabled;

    public int mMode = 1;

    public static final class Builder {
        public Options options = new Options();

        public final Builder setModeZero() {
            this.options.mMode = 0;
            return this;
        }

        public final Builder setModeOne() {
            this.options.mMode = 1;
            return this;
        }

        public final Builder enableFlag() {
            this.options.enabled = true;
            return this;
        }
    }
}
