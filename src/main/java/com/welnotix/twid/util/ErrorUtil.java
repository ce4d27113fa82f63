/*
 * Wraps the given exception in a TwidRuntimeException and throws it, so rethrow never returns
 * normally.
 */
package com.welnotix.twid.util;

import com.welnotix.twid.TwidRuntimeException;

public final class ErrorUtil {
  public static void rethrow(final Exception e) {
    throw new TwidRuntimeException(e);
  }
}
