/*
 * Keeps a listener on a ListenableReadable only while the ConnectionManager reports a connection,
 * and turns signals into scheduled tasks that call reread on the trigger hook. init registers with
 * the connection manager and starts listening at once if already connected.
 * handleConnectionStatusChanged attaches or detaches as the status flips, and close unregisters
 * and cancels any pending task. Every method that touches the listening flag or the task field is
 * synchronized on the handler.
 */
package net.garbenia.servlet;

import net.garbenia.jade.ListenableReadable;

import org.jspecify.annotations.Nullable;

final class ListenableReadableHandler implements ConnectionManager.ConnectionListener, ListenableReadable.Listener, AutoCloseable {

    private final ConnectionManager connectionManager;
    private final WindowScheduler scheduler;
    private final UseReaderHookListNode<?> trigger;
    private final ListenableReadable<?> readable;

    private boolean removedConnectionListener = false;
    private boolean listening = false;
    private @Nullable Task task;

    ListenableReadableHandler(ConnectionManager connectionManager, WindowScheduler scheduler, UseReaderHookListNode<?> trigger, ListenableReadable<?> readable) {
        this.connectionManager = connectionManager;
        this.scheduler = scheduler;
        this.trigger = trigger;
        this.readable = readable;
    }

    public synchronized void init() {
        connectionManager.add(this);

        if (connectionManager.isConnected()) {
            listening = true;
            readable.addListener(this);
            signal();
        }
    }

    @Override
    public synchronized void handleConnectionStatusChanged() {
        // Once close has run, a further status callback is treated as an error.
        if (removedConnectionListener) {
            throw new IllegalStateException();
        }
        if (connectionManager.isConnected()) {
            listening = true;
            readable.addListener(this);
            signal();
        } else {
            readable.removeListener(this);
            listening = false;
            // Losing the connection also cancels a reread that has not run yet.
            if (task != null) {
                task.cancel();
                task = null;
            }
        }
    }

    @Override
    public synchronized void close() {
        connectionManager.remove(this);
        removedConnectionListener = true;
        if (listening) {
            readable.removeListener(this);
            listening = false;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public synchronized void signal() {
        if (!listening) {
            return;
        }

        // A new task is scheduled only when there is none or the last one is no longer pending, so
        // several signals before it runs lead to one reread.
        if (this.task == null || !this.task.isPending()) {
            Task task = new Task(trigger::reread);

            scheduler.schedule(task);
            this.task = task;
        }
    }
}
