/*
 * Marks a plain ResultListener as a ThreadSafeListener, so TaskQueue.deliver treats it that way,
 * and forwards every result unchanged.
 */
package com.welnotix.taskqueue;

public class ListenerAdapter<T> implements ThreadSafeListener<T> {
  
  public ResultListener<T> delegate;
  
  public ListenerAdapter(ResultListener<T> listener) {
    delegate = listener;
  }
  
  @Override
  public void onResult(String code, String msg, T result) {
    delegate.onResult(code, msg, result);
  }

}
