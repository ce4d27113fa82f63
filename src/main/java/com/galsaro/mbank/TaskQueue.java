/*
 * Queues items and hands them one at a time to a callback's doTask on a dedicated HandlerThread.
 * Each processing pass removes at most one item, so the next item only runs when executeQueue or
 * doNext is called again. taskCount is raised by addToQueue and lowered by doNext, and taskDone
 * fires when it returns to zero.
 */
package com.galsaro.mbank;

import android.os.Handler;
import android.os.HandlerThread;

import com.galsaro.mbank.appwidget.L;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue<T> {
    
    private HandlerThread thread;
    private Queue<T> mQueue;
    private Handler h;
    private OnExeProcessCallback mCallback;
    private int taskCount = 0;
    private int checkCount;

    public interface OnExeProcessCallback<T>{
        public void doTask(T dataEntity);
        public void taskDone();
    }

    public TaskQueue(OnExeProcessCallback callback){
        this.mQueue = new LinkedList<>();
        this.mCallback = callback;
        // The hashCode suffix gives each queue's thread its own name.
        this.thread = new HandlerThread("__queue__"+hashCode(), Thread.MAX_PRIORITY);
        this.thread.start();

        // The thread is started first, so getLooper has a looper to return and posted runnables
        // run on that thread.
        this.h = new Handler(thread.getLooper());

    }

    public void addToQueueAndExecute(T dataEntity){
        synchronized (this){
            mQueue.add(dataEntity);
            executeQueue();
        }

    }

    public void addToQueue(T dataEntity){
        mQueue.add(dataEntity);
        // addToQueueAndExecute does not touch this counter, so doNext calls for its items still
        // lower it.
        ++taskCount;
        L.i("add q --> task count : "+taskCount);
    }

    public void clearAndshutDown(){
        mQueue.clear();

        if(thread.isAlive()){
            thread.quit();
        }
    }

    public void clear(){
        taskCount = 0;
        mQueue.clear();
    }

    public void executeQueue(){
        h.post( new Runnable() {
            public void run() {
                processQueue();
            }
        });
    }

    /**
     * An empty queue makes this a no-op.
     */
    private void processQueue() {

        if (mQueue.size() > 0) {
            L.d(" *** 2 .mQueue.size() = " + mQueue.size());
            T data = mQueue.remove();
            mCallback.doTask(data);
        }
    }

    public void doNext(){
        h.post(new Runnable() {
            @Override
            public void run() {
                executeQueue();
            }
        });

        // With three addToQueue calls, the third doNext brings the count from 1 to 0 and calls
        // taskDone on the caller's thread, before the posted work runs.
        taskCount--;
        L.i("to do next --> task count : "+taskCount);
        if(taskCount == 0){
            mCallback.taskDone();
        }
    }

    public int getCount(){
        return taskCount;
    }


    /**
     * The delay is in milliseconds, and one item is processed once it elapses.
     */
    public void executeQueueDelay( long delay ) {
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        },delay);
    }
}
