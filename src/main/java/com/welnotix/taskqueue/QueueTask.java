/*
 * Base for work items run on a TaskQueue: run calls process, which by default calls doWork.
 * Results go back through the queue's deliver with its success or error outcome. Any exception
 * escaping process is logged and reported to the listener as errorValue, so subclasses only need
 * to call fail or succeed on their own paths.
 */
package com.welnotix.taskqueue;

import com.welnotix.crypto.CertParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueueTask<V, E extends Outcome> implements Runnable {

  public static final Logger LOGGER = LoggerFactory.getLogger(QueueTask.class);
  public TaskQueue<E> queue;
  
  public ResultListener<V> listener;


  public QueueTask(TaskQueue<E> queue, ResultListener<V> listener) {
    this.queue = queue;
    this.listener = listener;
  }


  public final void fail(E error) {
    queue.deliver(listener, error, null);
  }

  public final void succeed() {
    queue.deliver(listener, queue.successValue, null);
  }

  public final void succeed(V result) {
    queue.deliver(listener, queue.successValue, result);
  }

  public abstract void doWork() throws CertParseException, InterruptedException;


  public void process() throws CertParseException, InterruptedException {
    doWork();
  }
  
  /**
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    try {
      process();
    } catch (Exception e) {
      LOGGER.error("error: ", e);
      fail(queue.errorValue);
    }
  }

}
