/*
 * An interface that declares no methods of its own.
 */
package com.welnotix.task;

public interface StepContext {
}
