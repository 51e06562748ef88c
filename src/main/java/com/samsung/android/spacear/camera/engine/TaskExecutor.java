/*
 * Process-wide single-thread executor for mapper tasks, with a bounded stack of their futures so
 * callers can fetch the newest finished hit-test result. createThreadPool must run before
 * submitIfAlive accepts work; after shutdown, the pool stays gone until it is created again. A
 * one-permit semaphore guards the stack shared by pushToStack and getHitTestResult.
 */
package com.samsung.android.spacear.camera.engine;

import android.util.Log;

import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class TaskExecutor {
    private static final String TAG = "TaskExecutor";

    private Semaphore mutex = new Semaphore(1);
    private final int MAX_STACK_SIZE = 60;
    private ExecutorService mPoolExecutor = null;

    /**
     * Keeps the newest future on top and holds at most 59, because pushToStack drops the oldest
     * when the size reaches 60.
     */
    private Stack<Future> mHitTestResultStack = new Stack();

    private TaskExecutor(){
        //Empty Constructor for singleton
    }

    /**
     * The holder class creates the instance when getInstance first loads it.
     */
    private static class SingletonHolder {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return TaskExecutor.SingletonHolder.INSTANCE;
    }

    public void createThreadPool(){
        if(mPoolExecutor == null){
            // One worker, so submitted tasks run one at a time in submission order.
            mPoolExecutor=  Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Pops from the top until it finds a finished future, and every popped entry, finished or not,
     * is discarded. Returns null if none has finished, the stack is empty, or the task threw. For
     * example, with done A below pending B, B is dropped and A's array is returned.
     */
    public float[] getHitTestResult(){


        float result[] = null;


        Log.i(TAG,"hit_test_result waiting to get access");
        boolean acquired = false;
        try {
            mutex.acquire();
            acquired = true;
            Log.i(TAG,"hit_test_result Size "+mHitTestResultStack.size());
            Future res = null;
            while (!mHitTestResultStack.empty()){
                res = mHitTestResultStack.pop();

                if(res.isDone()){
                    Log.i(TAG,"hit_test_result complete ");
                    break;
                }

            }
           if(res!= null && res.isDone()){
                result = (float[]) res.get();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (acquired) {
                mutex.release();
            }
        }
        return result;

    }
    public void pushToStack(Future value){
        boolean acquired = false;
        try {
            mutex.acquire();
            acquired = true;
            mHitTestResultStack.push(value);
            // With 59 entries, one push makes 60, so the bottom entry is removed and the size goes
            // back to 59.
            if(mHitTestResultStack.size()==MAX_STACK_SIZE){
                mHitTestResultStack.removeElementAt(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (acquired) {
                mutex.release();
            }
        }
    }


    public void shutdown(){
        if(mPoolExecutor != null) {
            // shutdownNow interrupts running work, and nulling the field lets createThreadPool
            // build a new pool.
            mPoolExecutor.shutdownNow();
            mPoolExecutor = null;
        }
    }

    public boolean submitIfAlive(Callable task) {

        if(mPoolExecutor!= null && !mPoolExecutor.isTerminated()) {
            Future future = mPoolExecutor.submit(task);
            // Only futures from the Callable overload are tracked; the Runnable overload below
            // does not push them.
            pushToStack(future);
            return true;
        }
        return false;
    }

    public boolean submitIfAlive(Runnable task) {
        if(mPoolExecutor!= null && !mPoolExecutor.isTerminated()) {
            mPoolExecutor.submit(task);
            return true;
        }
        return false;
    }

}
