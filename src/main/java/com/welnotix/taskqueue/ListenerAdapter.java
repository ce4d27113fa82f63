package com.welnotix.taskqueue;

public class ListenerAdapter<T> implements ThreadSafeListener<T> {
  
  public ResultListener<T> delegate;
  
  public ListenerAdapter(ResultListener<T> listener) {
    delegate = listener;
  }
  
  @Override
  public void onResult(String outcomeCode, String status, T result) {
    delegate.onResult(outcomeCode, status, result);
  }

}
