/*
 * Marker types for a result, Success or Failure, carrying no data.
 */
package com.welnotix.twid.util;

public class Outcome {

  public final static class Success extends Outcome { }
  public final static class Failure extends Outcome { }

}
