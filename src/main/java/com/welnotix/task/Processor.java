package com.welnotix.task;

/**
 * One step of a TaskChain.
 */
public interface Processor<T> {
    StepStatus process(T holder);
}
