package com.welnotix.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Chain of tasks which should be executed.
 */
public final class TaskChain<THolder> {

    /**
     * There is no build step; callers take the result from the public chain field. Retry settings
     * and the error handler are not set here.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static final class Builder<THolder> {
        public TaskChain<THolder> chain = new TaskChain<THolder>();

        /**
         * Set chain listener.
         */
        public Builder<THolder> setListener(Listener listener) {
            chain.listener = listener;
            return this;
        }

        /**
         * Append step processor
         *
         * @param iStepProcessor task chain step processor.
         */
        public Builder<THolder> addStep(Processor<THolder> iStepProcessor) {
            chain.steps.add(new Step<THolder>(iStepProcessor));
            return this;
        }

        /**
         * Set callback to notify about chain result.
         *
         * @param iCallback entity who should be notified about chain work results.
         */
        public Builder<THolder> setCallback(Callback<THolder> iCallback) {
            chain.callback = iCallback;
            return this;
        }
    }

    /**
     * Holds data associated with a chain step.
     */
    public static final class Step<THolder> {

        public Processor<THolder> processor; // Entity which processes the chain holder at this step.
        public boolean optional;
        public String label;

        public Step(Processor<THolder> processor) {
            this.processor = processor;
            this.label = null;
            this.optional = false;
        }
    }

    public List<Step<THolder>> steps; // List of current processor steps.
    public StepContext context;
    public Listener listener;
    public Callback<THolder> callback;
    public ErrorHandler<THolder> errorHandler;
    public boolean retryEnabled;
    /**
     * maxRetries defaults to 0, so enabling retries alone never re-runs a step.
     */
    public int maxRetries;
    public int stepIndex;
    public int retryCount;
    public StepStatus status;
    public boolean started;
    public boolean finished;

    public THolder holder;

    /**
     * Default constructor.
     */
    public TaskChain() {
        steps = new ArrayList<Step<THolder>>();
        retryEnabled = false;
        stepIndex = 0;
        retryCount = 0;
        // Status starts as SUCCESS, so an empty chain reports success on its first execute.
        status = StepStatus.SUCCESS;
        started = false;
        finished = false;
    }

    /**
     * Will be called by chain processor when current step had finished its work without failures.
     * Gives the next step its own retries, and looks up the current step when a context is set.
     */
    private void advanceStep() {
        retryCount = 0;
        if (context != null) {
            steps.get(stepIndex);
        }
    }


    /**
     * Internal method to notify callback of result.
     * Marks the chain as finished.
     *
     * @param success indicate chain processing success.
     * @param data    object to provide into callback.
     * @param error   error object to provide in case of failure.
     */
    private void notifyResult(boolean success, THolder data, Throwable error) {
        // finished is set before the callback, so an execute called from inside the callback
        // returns at once.
        finished = true;
        if (callback != null) {
            callback.onResult(success, data, error);
        }
    }

    /**
     * Runs the chain steps with the given holder, starting at the current step.
     *
     * @param data associated with current chain holder object.
     */
    public final void execute(THolder data) {
        // Once finished, the chain ignores further calls and never reports a second result.
        if (finished) return;
        started = true;

        // stepIndex is kept between calls, so execute resumes at the step where it stopped rather
        // than restarting.
        boolean startNextStep = status != StepStatus.ERROR && stepIndex < steps.size();

        if (startNextStep) {
            try {
                if (finished || status == StepStatus.ERROR) {
                    throw new IllegalStateException("Unable to continue task after error");
                }

                while (stepIndex < steps.size()) {
                    Step<THolder> step = steps.get(stepIndex);
                    // Any Exception thrown by a processor ends the chain as failed and is passed
                    // to the callback.
                    status = step.processor.process(data);
                    if (status == StepStatus.SUCCESS) {
                        advanceStep();
                    } else {
                        if (status == StepStatus.RETRYABLE) {
                            // A retry re-runs the same step. With maxRetries 2, a step runs at
                            // most 3 times before giving up.
                            if (retryEnabled && retryCount < maxRetries) {
                                retryCount++;
                                continue;
                            }
                            retryCount = 0;
                        }
                        // Stop on a required step, or when the error handler should take a non-error result.
                        if (!step.optional || (errorHandler != null && status != StepStatus.ERROR)) {
                            break;
                        }
                        status = StepStatus.SUCCESS;
                        advanceStep();
                    }
                    // This is the only place stepIndex moves, so a break leaves it on the step
                    // that stopped.
                    stepIndex++;
                }
            } catch (Exception ex) {
                notifyResult(false, data, ex);
                return;
            }

            // With an error handler, a RETRYABLE stop stores the holder and returns without a
            // result, leaving the chain open for another execute. Without one it becomes ERROR.
            boolean wasRetryable = status == StepStatus.RETRYABLE;
            if (wasRetryable) {
                retryCount = 0;
                boolean isErrorHandled = false;
                if (errorHandler != null) {
                    steps.get(stepIndex);
                    this.holder = data;
                    isErrorHandled = true;
                }

                if (isErrorHandled) {
                    return;
                }

                // Change status to error and fall to final check.
                status = StepStatus.ERROR;
            }
        }
        // Failures reach the callback with a null error here. Only thrown exceptions carry one.
        if (status == StepStatus.SUCCESS) {
            notifyResult(true, data, null);
        } else {
            notifyResult(false, data, null);
        }
    }
}
