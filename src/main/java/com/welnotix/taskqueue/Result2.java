/*
 * Pairs a result value with an error outcome; TaskQueue.callSync sets whichever one applies.
 */
package com.welnotix.taskqueue;

public class Result2<T, E extends Outcome> {
    public T resultObject;
    public E error;

    public Result2() {

    }

    public Result2(E error) {
        this.error = error;
    }

    public Result2(T resultObject) {
        this.resultObject = resultObject;
    }

}
