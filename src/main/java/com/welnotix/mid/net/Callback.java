/*
 * A one-method function that maps a value of T to an R.
 */
package com.welnotix.mid.net;

public interface Callback<T, R> {
    R apply(T value);
}
