package com.welnotix.twid.store.model;

/**
 * Names a row of the webs table by its sn.
 */
public class WebKey {
  public long sn;
}
