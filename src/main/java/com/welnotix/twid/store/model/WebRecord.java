package com.welnotix.twid.store.model;

/**
 * A web to write into the webs table.
 */
public class WebRecord extends WebInfo {
}
