/*
 * Runs tasks one at a time on a dedicated HandlerThread and sends each task's result back to the
 * thread that posted it. post runs a task inline when already on the worker; otherwise it wraps
 * the task with the caller's Looper and sends it to MessageHandler, and callers without a Looper
 * block until the task finishes. While a task runs, currentTask tells deliver whether to call the
 * listener directly or post to the caller's handler. callSync is a separate path: it runs a
 * request on BackgroundExecutor and waits on a latch, with an optional timeout.
 */
package com.welnotix.taskqueue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welnotix.device.BackgroundExecutor;

public class TaskQueue<E extends Outcome> {

  /**
   * Shared by all queues, so each worker thread gets a distinct name suffix.
   */
  public static final AtomicInteger THREAD_COUNTER = new AtomicInteger(1);
  public static final Logger LOG = LoggerFactory.getLogger(TaskQueue.class);
  public final HandlerThread workerThread;
  public final Handler handler;
  
  /**
   * Once true, post rejects every new task.
   */
  public volatile boolean closed;
  
  /**
   * Written by the worker in handleMessage and read by deliver; holds the task now executing.
   */
  public QueuedRunnable currentTask;
  
  /**
   * Counts nested post calls made on the worker thread, which run inline instead of being queued.
   */
  public int reentrantDepth;
  
  public final E successValue;
  public final E errorValue;
  public final E timeoutValue;
  
  public TaskQueue(E success, E error, E timeout) {
    this.successValue = success;
    this.errorValue = error;
    this.timeoutValue = timeout;
    this.workerThread = new HandlerThread("Thread-queue-" + THREAD_COUNTER.getAndIncrement(), 5);
    // The thread must be started first, because getLooper waits for the started thread to create
    // its looper.
    workerThread.start();
    closed = false;
    
    handler = new MessageHandler(workerThread.getLooper());
  }

  /**
   * Inside an inline nested post, a plain listener is called at once on the current thread, while
   * a ThreadSafeListener resets the depth to 0 and takes the normal path. On the normal path, an
   * async task (posted without a Looper) calls the listener on the worker; any other task has the
   * call posted to the submitting thread's handler. A null listener is skipped.
   */
  public final <T> void deliver(final ResultListener<T> listener, final E outcome, final T value) {
    if (reentrantDepth > 0) { // reentrant call: plain listeners are notified directly
      if (!(listener instanceof ThreadSafeListener<?>)) {
        if(listener != null) {
            listener.onResult(outcome.getCode(), outcome.getMessage(), value);
        }
        return;
      } else {
        reentrantDepth = 0; 
      }
    }
    
    if(listener != null) {
      if (currentTask.isAsync()) {
        listener.onResult(outcome.getCode(), outcome.getMessage(), value);
      } else {
        currentTask.handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onResult(outcome.getCode(), outcome.getMessage(), value);
          }
        });
      }
    }
  }
  
  public final boolean isOnWorkerThread() {
    return Thread.currentThread() == workerThread;
  }
  
  public static final class QueuedRunnable {
    public Runnable runnable;
    public Handler handler;
    public CountDownLatch doneLatch;
    
    /**
     * With a caller Looper, results go back through a Handler on it. Without one, a latch is
     * created so the posting thread can wait, and isAsync reports this case.
     */
    public QueuedRunnable(Runnable runnable, Looper callerLooper) {
      this.runnable = runnable;
      if (callerLooper != null) {
        handler = new Handler(callerLooper);
      } else {
        doneLatch = new CountDownLatch(1);
      }
    }
    
    public final boolean isAsync() {
      return handler == null;
    }
  }
  
  public final class MessageHandler extends Handler {
    
    public MessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(final Message msg) {
      // Stored before running, so deliver calls made inside the task can see where to send
      // results.
      currentTask = (QueuedRunnable) msg.obj;
      try {
        currentTask.runnable.run();
      } catch (Exception e) {
        getLogger().error("task execution error: ", e);
      }
      // The latch is released after run returns, even if it threw, so a blocked post caller always
      // resumes.
      if (currentTask.isAsync()) {
        if (currentTask.doneLatch != null) {
          currentTask.doneLatch.countDown();        
        }
      }
    }

  }

  /**
   * Returns false when the queue is closed, when the message cannot be queued, or when a waiting
   * caller is interrupted. Otherwise it returns true after inline execution or successful
   * queueing.
   */
  public final boolean post(Runnable runnable) {
    
    if (closed) {
      return false;
    }

    // Queueing from the worker and then waiting would deadlock, so the task runs inline and
    // deliver sees reentrantDepth above 0.
    if (isOnWorkerThread()) {
      ++reentrantDepth;
      try {
        runnable.run();
      } finally {
        if (reentrantDepth > 0) {
          --reentrantDepth;
        }
      }
      
      return true;
    }

    // Looper.myLooper() is null on a plain thread, which makes the item async and gives it a
    // latch.
    QueuedRunnable item = new QueuedRunnable(runnable, Looper.myLooper());
    final boolean ok = handler.sendMessage(handler.obtainMessage(0, item));
    if (!ok) {
      return false;
    }
    
    // callers without a looper wait until the worker has run the task
    if (item.isAsync()) {
      try {
        if (item.doneLatch != null) {
          item.doneLatch.await();
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag; the queued task may still run later on the worker.
        Thread.currentThread().interrupt();  
        return false;
      }
    }
    
    return true;
  }

  /**
   * Blocks the caller, so it refuses to run on the main thread. A non-null callback value becomes
   * resultObject, a null value becomes timeoutValue, and a thrown error becomes errorValue. With a
   * timeout above 0 seconds, running out of time returns a new Result2 holding timeoutValue while
   * the original may still be filled later. A timeout of 0 or less waits indefinitely.
   */
  public final <P, R> Result2<R, E> callSync(final P request, final Requester<P, R> requester,
      final int timeout) throws InterruptedException {

    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      throw new IllegalThreadStateException("caller should not be running on main thread");
    }
    
    final CountDownLatch doneSignal = new CountDownLatch(1);
    final Result2<R, E> result = new Result2<R, E>();
    
    BackgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {

        try {
          requester.request(request, new ValueCallback2<R>() {
            @Override
            public void onValue(R r) {
              if (r != null) {
                result.resultObject = r;
              } else {
                result.error = timeoutValue;
              }
              doneSignal.countDown();
            }
          });
        } catch (Throwable e1) {
          getLogger().error("invoke error", e1);
          result.error = errorValue;
          doneSignal.countDown();
        }
      }
    });
    
    
    if (timeout > 0) {
      if(!doneSignal.await(timeout, TimeUnit.SECONDS)) {
        return new Result2<R, E>(timeoutValue);
      }
    } else {
      doneSignal.await();
    }
    
    return result;
  }
  
  public static Logger getLogger() {
    return LOG;
  }
}
