package com.welnotix.taskqueue;

/**
 * Marks a listener that TaskQueue.deliver always hands back through the caller's looper, even on a
 * reentrant call.
 */
public interface ThreadSafeListener<T> extends ResultListener<T> {
}
