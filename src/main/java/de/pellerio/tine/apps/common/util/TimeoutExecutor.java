/*
 * Runs queued tasks one at a time on a single daemon thread, giving each one a time limit. execute
 * wraps a task and its timeout in a Worker and puts it on the queue. The executor thread takes
 * each Worker, and startAndWait starts a new daemon thread for the task, then waits until the
 * timeout passes or run signals that it has finished. If the task is then neither done nor
 * aborted, it is pinged and, if still unfinished, aborted, and the loop moves on without joining
 * the task thread. abortAll, abortCurrent and removeTasks act on the queue and on current, the
 * Worker taken last.
 */
package de.pellerio.tine.apps.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public final class TimeoutExecutor implements Executor
{
    /**
     * Pairs a task with its limit in milliseconds; its own monitor is what startAndWait waits on
     * and what run and abort notify.
     */
    static class Worker implements Runnable
    {
        RunnableTask task;
        long timeout;
        Thread thread;

        public Worker(final RunnableTask t, final long timeout)
        {
            this.task = t;
            this.timeout = timeout;
        }

        @Override
        public void run()
        {
            try
            {
                this.task.run();
            }
            catch (final Throwable e)
            {
                e.printStackTrace();
            }
            // startAndWait holds this lock from starting the thread until wait releases it, so
            // this notify cannot happen before the wait has begun.
            synchronized (this)
            {
                notifyAll();
            }
        }

        public synchronized void startAndWait()
        {
            thread = new Thread(this, "TimeoutExecutor: " + task.getName());
            thread.setDaemon(true);
            thread.start();
            try
            {
                // A timeout of 0 waits until notified; an abort's notifyAll also ends the wait
                // early, and an interrupt is swallowed here.
                this.wait(timeout);
            }
            catch (final InterruptedException e) {}
            // ping lets the task react before it is aborted; the wrapper built by
            // execute(Runnable) aborts inside ping, so the second check then does nothing.
            if (!task.isAborted() && !task.isDone())
            {
                task.ping();
            }
            if (!task.isAborted() && !task.isDone())
            {
                task.abort();
            }
        }

        /**
         * Marks the task aborted and wakes startAndWait; unless interrupt is true, the task thread
         * itself keeps running.
         */
        public synchronized void abort(final boolean interrupt)
        {
            this.task.abort();
            notifyAll();
            if (interrupt && this.thread != null)
            {
                thread.interrupt();
            }
        }

        public void abort()
        {
            abort(false);
        }
    }

    protected LinkedBlockingQueue<Worker> queue = new LinkedBlockingQueue<>();
    protected Worker current;
    protected Thread executor;
    protected boolean shutdown = false;

    public TimeoutExecutor()
    {
        this("Main");
    }

    public TimeoutExecutor(final String name)
    {
        this.executor = new Thread(() -> {
            try
            {
                // shutdown is checked only between tasks; shutDown's interrupt ends a blocked
                // take, or ends the wait so the loop sees the flag.
                while (!this.shutdown)
                {
                    this.current = this.queue.take();
                    try
                    {
                        this.current.startAndWait();
                    }
                    catch (final Exception e)
                    {
                        System.err.println("Unhandled exception: ");
                        e.printStackTrace();
                    }
                }
            }
            catch (final InterruptedException e) {}
        }, "TimeoutExecutor " + name);
        this.executor.setDaemon(true);
        this.executor.start();
    }

    public void execute(final RunnableTask t, final long timeout)
    {
        // The queue is unbounded, so the task is always queued behind any pending ones.
        queue.offer(new Worker(t, timeout));
    }

    @Override
    public void execute(final Runnable command)
    {
        // Plain Runnables get a limit of 60000 ms; done is set only if command returns normally.
        execute(new RunnableTask()
        {
            boolean aborted = false, done = false;

            @Override
            public void run()
            {
                command.run();
                done = true;
            }

            @Override
            public void ping()
            {
                abort();
            }

            @Override
            public boolean isAborted()
            {
                return aborted;
            }

            @Override
            public void abort()
            {
                aborted = true;
            }

            @Override
            public boolean isDone()
            {
                return done;
            }

            @Override
            public String getName()
            {
                return "TE: Task";
            }
        }, 60000);
    }

    /**
     * Aborts each pending worker as it is drained, then the running one, without interrupting its
     * thread.
     */
    public synchronized void abortAll()
    {
        Worker w;
        while ((w = this.queue.poll()) != null)
        {
            w.abort();
        }
        if (this.current != null)
        {
            this.current.abort();
        }
    }

    public synchronized void abortCurrent()
    {
        if (this.current != null)
        {
            this.current.abort();
        }
    }

    /**
     * Matching uses the task's runtime class, so subclasses of type match too.
     */
    public synchronized void abortCurrent(final Class<? extends Runnable> type)
    {
        if (this.current != null && type.isAssignableFrom(this.current.task.getClass()))
        {
            this.current.abort();
        }
    }

    public synchronized void removeTasks(final Class<? extends Runnable> type)
    {
        if (type == null)
        {
            return;
        }
        // Iterating over a snapshot lets workers be removed from the live queue; removed workers
        // are dropped without being aborted.
        final Worker[] workers = this.queue.toArray(new Worker[this.queue.size()]);
        for (final Worker worker : workers)
        {
            if (worker != null && worker.task != null && type.isAssignableFrom(worker.task.getClass()))
            {
                this.queue.remove(worker);
            }
        }
    }

    public void shutDown()
    {
        // The flag is set before the interrupt, so the loop exits instead of taking the next task.
        shutdown = true;
        abortAll();
        if (executor != null)
        {
            executor.interrupt();
        }
    }
}
