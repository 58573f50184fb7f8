package net.garbenia.servlet;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks on one virtual thread, each batch under the session's monitor.
 */
final class Scheduler {
    private final BlockingQueue<ScheduledTask> queue = new LinkedBlockingQueue<>();
    private final Thread thread = Thread.ofVirtual().unstarted(this::drain);
    private final JadeSession session;
    private volatile boolean stopped;

    Scheduler(JadeSession session) {
        this.session = session;
    }

    /**
     * A scheduler cannot be started again after stop.
     */
    synchronized void start() {
        if (this.stopped) {
            throw new IllegalStateException();
        }
        this.thread.start();
    }

    /**
     * The interrupt wakes a blocked take. The join waits until the batch currently running has
     * finished; it holds no lock, so a thread holding the session lock can still call schedule
     * meanwhile.
     */
    void stop() {
        synchronized (this) {
            this.stopped = true;
            this.thread.interrupt();
        }
        ThreadExt.joinUninterruptibly(this.thread);
    }

    /**
     * A caller that already holds the session lock runs the task inline and immediately; as that
     * caller reconciles only its own window, an empty task is queued so the window is reconciled
     * and its changes pushed. For a window that is not initialized, the task is dropped without
     * being queued.
     */
    synchronized void schedule(JadeWindow window, Runnable runnable) {
        if (Thread.holdsLock(this.session)) {
            if (window.initialized) {
                runnable.run();
                this.queue.add(new ScheduledTask(window, () -> {}));
            }
        } else {
            this.queue.add(new ScheduledTask(window, runnable));
        }
    }

    void drain() {
        while (!this.stopped) {
            LinkedList<ScheduledTask> list = new LinkedList<>();
            try {
                BlockingQueueExt.takeAll(this.queue, list);
            } catch (InterruptedException ignored) {
                // The loop re-checks stopped, which is set before the interrupt in stop().
                continue;
            }
            synchronized (this.session) {
                for (ScheduledTask task : list) {
                    if (task.window.initialized) {
                        try {
                            // A task that throws is logged, and its window is still reconciled and
                            // committed.
                            task.runnable.run();
                        } catch (Exception exception) {
                            task.window.servletContext.log("A scheduled task threw an exception.", exception);
                        }
                        task.window.reconcile();
                        // The commit after reconcile and the one after effects let the client see
                        // the render and the effect changes as separate batches.
                        task.window.channel.commit();
                        task.window.runEffects();
                        task.window.channel.commit();
                        // The loop repeats while effects of the new page request further
                        // navigation. The destination is cleared before each one is handled.
                        while (task.window.navigator.destination != null) {
                            // Schedule task triggered re-navigation
                            String destination = task.window.navigator.destination;
                            task.window.navigator.destination = null;
                            task.window.servletContext.log(
                                    """
                                            A task triggered a navigation. Navigations within tasks are \
                                            observable by clients which are push-capable (this one may or may not be). \
                                            To make this web application compatible  with clients which are \
                                            not push-capable, consider moving this navigation from a task  to an action.""");
                            // The pushPage event is written to the stream before the DOM events
                            // produced by the reconcile below.
                            task.window.channel.pushPage(destination);
                            task.window.router.setRoute(destination);
                            task.window.reconcile();
                            task.window.runEffects();
                            task.window.channel.commit();
                        }
                    }
                }
            }
        }
    }

    private static final class ScheduledTask {
        final JadeWindow window;
        final Runnable runnable;

        ScheduledTask(JadeWindow window, Runnable runnable) {
            this.window = window;
            this.runnable = runnable;
        }
    }
}
