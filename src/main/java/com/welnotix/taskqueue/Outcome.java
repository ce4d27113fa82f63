package com.welnotix.taskqueue;

/**
 * A result code with its message, as delivered to a ResultListener.
 */
public interface Outcome {
    String getCode();

    String getMessage();
}
