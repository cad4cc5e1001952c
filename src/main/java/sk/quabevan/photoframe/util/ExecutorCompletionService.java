/*
 * Completion service that runs tasks on an executor and queues each finished task's Future for
 * take and poll, while letting the executor order pending work. Each submitted task becomes a
 * FutureTask wrapped in a QueueingFuture. The executor runs the wrapper, which runs the inner task
 * and, once done, adds the inner Future to the unbounded completion queue. The wrapper compares by
 * delegating to the submitted task, so every task passed in must implement Comparable.
 */
package sk.quabevan.photoframe.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Modified version of ExecutorCompletionService to allow priorities
 */
public class ExecutorCompletionService<V> implements CompletionService<V> {
    private final Executor executor;
    private final BlockingQueue<Future<V>> completionQueue;

    /**
     * FutureTask extension to enqueue upon completion
     */
    private class QueueingFuture extends FutureTask<Void> implements Comparable {
        /**
         * Ordering key: the submitted Callable or Runnable itself.
         */
        private final Comparable c;
        private final Future<V> task;

        QueueingFuture(RunnableFuture<V> task, Comparable c) {
            super(task, null);
            this.task = task;
            this.c = c;
        }

        @Override
        protected void done() {
            // Queues the inner Future, the one returned from submit, so callers get the same
            // object back from take or poll.
            completionQueue.add(task);
        }

        @Override
        public int compareTo(Object o) {
            // Casts the other object to QueueingFuture, so wrappers compare only with each other.
            // In a priority-ordered executor queue, tasks therefore run in the order given by
            // their own compareTo.
            return c.compareTo(((QueueingFuture)o).c);
        }
    }

    private RunnableFuture<V> newTaskFor(Callable<V> task) {
        return new FutureTask<V>(task);
    }

    private RunnableFuture<V> newTaskFor(Runnable task, V result) {
        return new FutureTask<V>(task, result);
    }

    /**
     * Creates an ExecutorCompletionService using the supplied
     * executor for base task execution and a
     * {@link java.util.concurrent.LinkedBlockingQueue} as a completion queue.
     *
     * @param executor the executor to use
     * @throws NullPointerException if executor is {@code null}
     */
    public ExecutorCompletionService(Executor executor) {
        if (executor == null)
            throw new NullPointerException();
        this.executor = executor;
        this.completionQueue = new LinkedBlockingQueue<Future<V>>();
    }

    @Override
    public Future<V> submit(Callable<V> task) {
        if (task == null)
            throw new NullPointerException();
        RunnableFuture<V> f = newTaskFor(task);
        // The cast throws ClassCastException for a task that is not Comparable, after the
        // FutureTask is built but before anything reaches the executor.
        executor.execute(new QueueingFuture(f, (Comparable) task));
        return f;
    }

    /**
     * Same as submit(Callable), but dispatches to the given executor instead of the constructor's;
     * results still land in this service's queue.
     */
    public Future<V> submit(Callable<V> task, Executor exec) {
        if (task == null)
            throw new NullPointerException();
        RunnableFuture<V> f = newTaskFor(task);
        exec.execute(new QueueingFuture(f, (Comparable) task));
        return f;
    }

    @Override
    public Future<V> submit(Runnable task, V result) {
        if (task == null)
            throw new NullPointerException();
        RunnableFuture<V> f = newTaskFor(task, result);
        executor.execute(new QueueingFuture(f, (Comparable) task));
        return f;
    }

    /**
     * take blocks until some task finishes, while the plain poll returns null at once when none
     * has finished.
     */
    @Override
    public Future<V> take() throws InterruptedException {
        return completionQueue.take();
    }

    @Override
    public Future<V> poll() {
        return completionQueue.poll();
    }

    @Override
    public Future<V> poll(long timeout, TimeUnit unit) throws InterruptedException {
        return completionQueue.poll(timeout, unit);
    }
}
