/*
 * Wraps doInBackground in a FutureTask. executeOnExecutor runs onPreExecute on the caller's
 * thread, stores the params and hands the future to the given executor. When the future completes,
 * whether normally, cancelled or interrupted, done posts finish to the main looper, and finish
 * calls onPostExecute only if cancel was not called. A task instance can run only once.
 */
package com.torvilor.android.asyncbitmaps;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A backport of the platform AsyncTask whose executeOnExecutor hands back this type, with one more
 * executor: DUAL_THREAD_EXECUTOR runs at most two tasks at a time, so the image, geocoding and upload
 * work started on it does not hold up the shared pool. doInBackground runs on the executor; the
 * other callbacks run on the main thread, onPostExecute only when the task was not cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Names each thread with a running number, for example "AsyncTask #1" and "AsyncTask #2".
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Two threads at most; further tasks wait in the pool's unbounded queue.
     */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

    /**
     * Bound to the main looper, so finish runs on the main thread whichever thread completed the
     * future.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Set before the future is cancelled, so a finish posted by the cancelled future sees it and
     * skips onPostExecute.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mStarted = new AtomicBoolean();
    /**
     * Written before the future is handed to the executor, so the worker thread sees it when call
     * runs.
     */
    private Params[] mParams;
    private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
        @Override
        public Result call() {
            return doInBackground(mParams);
        }
    }) {
        @Override
        protected void done() {
            Result result = null;
            try {
                result = get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                if (e instanceof ExecutionException) {
                    // A failure in doInBackground is rethrown on the worker thread; no finish is
                    // posted, so onPostExecute is never called.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
            }
            final Result finalResult = result;
            sHandler.post(() -> finish(finalResult));
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // The atomic swap lets exactly one caller start the task, even when two threads call at
        // once.
        if (!mStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        onPreExecute();
        mParams = params;
        exec.execute(mFuture);
        return this;
    }

    private void finish(Result result) {
        if (!isCancelled()) {
            onPostExecute(result);
        }
    }
}
