package com.welnotix.task;

/**
 * Watches a TaskChain.
 */
public interface Listener {
}
