package com.zenlatec.plugins;

/**
 * The bridge object that the overlay page sees as {@code mbankAPP}. The page calls none of its
 * members yet.
 */
public class JSInterface {
}
