/*
 * Plain result and event types: ErrorResult is the base for the value-carrying results and the
 * events, and ValuesResult adds a long array that MessageResult and LabeledResult extend.
 */
package com.welnotix.twid.cert;

/**
 * Result and event types.
 */
public class Result {

    public static class ErrorResult extends Result {

    }

    public static final class MessageResult extends ValuesResult {

        public String message;

        /**
         * Starts with a null values array; message is set afterwards.
         */
        protected MessageResult() {
            super(null);
        }

    }

    public static final class TimedResult extends Result {

        public long value;

        public TimedResult(long value) {
            this.value = value;
        }

    }

    /**
     * Posted by the import store step after a certificate is saved; it carries no data.
     */
    public static final class CertStoredEvent extends ErrorResult {

    }

    public static final class EmptyResult extends ErrorResult {

    }

    public static class ValuesResult extends ErrorResult {

        public long[] values;

        public ValuesResult(long[] values) {
            this.values = values;
        }

    }

    public static final class LabeledResult extends ValuesResult {

        public String label;
        public String text;

        public LabeledResult(String label, String text, long[] values) {
            super(values);
            this.label = label;
            this.text = text;
        }

    }

}
