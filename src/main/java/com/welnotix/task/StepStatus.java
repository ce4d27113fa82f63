package com.welnotix.task;

/**
 * Available step results which should notify about how chain processor should work.
 */
public enum StepStatus {
    /**
     * Indicate that current chain step has succeeded and chain processor moves to the next step.
     */
    SUCCESS,

    /**
     * Indicate that current chain step has failed.
     */
    ERROR,
    /**
     * Indicate that current chain step may be called again, or handed to the error handler.
     */
    RETRYABLE
}
