/*
 * Runs doInBackground as one job on a caller-supplied executor and posts the outcome to a static
 * main-looper Handler. There, onPostExecute or onCancelled is chosen by the mCancelled flag at the
 * moment the posted runnable runs. execute sets mStarted, cancel sets mCancelled and cancels the
 * Future, and reset clears all three for another run.
 */
package com.telvilix.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's own AsyncTask: doInBackground runs on the executor given to the constructor, the
 * other callbacks on the main thread. An instance runs once; reset() makes it runnable again. A
 * runtime exception in doInBackground cancels the task, so onCancelled runs with a null result.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final ThreadPoolExecutor mExecutor;
    private volatile Future<?> mFuture;
    private volatile boolean mCancelled;
    private volatile boolean mStarted;

    public AsyncTask(ThreadPoolExecutor executor) {
        mExecutor = executor;
    }

    public static ThreadPoolExecutor newSingleThreadExecutor() {
        // One thread over an unbounded queue, so tasks sharing this executor run one at a time in
        // submission order.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    public static ThreadPoolExecutor newCachedThreadPool() {
        // No core threads and a SynchronousQueue: each task goes to an idle thread or a new one,
        // with no upper bound, and idle threads end after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Delegates down the chain from onCancelled to onCanceled(result) to onCanceled(), so a
     * subclass may override whichever of the three it uses.
     */
    protected void onCancelled(Result result) {
        onCanceled(result);
    }

    protected void onCanceled(Result result) {
        onCanceled();
    }

    protected void onCanceled() {
    }

    /**
     * Starts the task. A second call before reset() fails, unless ifIdle is true: then a call
     * made while the task has already been started is ignored.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(boolean ifIdle, final Params... params) {
        if (mStarted) {
            if (ifIdle) {
                return this;
            }
            throw new IllegalStateException("The task has already been executed");
        }
        mStarted = true;
        // onPreExecute runs on the calling thread before submission, so it runs on the main thread
        // when execute is called there.
        onPreExecute();
        mFuture = mExecutor.submit(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                mCancelled = true;
            }
            final Result done = result;
            // Because the flag is read inside the posted runnable, a cancel that lands after
            // doInBackground returned but before this runs still yields onCancelled, with the real
            // result.
            sHandler.post(() -> {
                if (mCancelled) {
                    onCancelled(done);
                } else {
                    onPostExecute(done);
                }
            });
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!mCancelled) {
            sHandler.post(() -> onProgressUpdate(values));
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // If the Future is cancelled before its job starts, the job never runs and no callback is
        // posted.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCanceled() {
        return mCancelled;
    }

    /**
     * Lets the same instance be executed again.
     */
    public final void reset() {
        mStarted = false;
        mCancelled = false;
        // The old Future is dropped without being cancelled.
        mFuture = null;
    }
}
