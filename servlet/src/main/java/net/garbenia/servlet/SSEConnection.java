/*
 * Wraps a PrintWriter for one event stream and tracks when it ends. Writers wrap each message in
 * beginMessage and finishMessage, which hold a lock so messages from different threads do not
 * interleave. finishMessage flushes and, if the writer reports an error, terminates the
 * connection. Termination releases awaitTermination waiters and runs the registered handler at
 * most once.
 */
package net.garbenia.servlet;

import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;

final class SSEConnection {
    /**
     * A count of 1 means live; terminate drops it to zero, which releases awaitTermination and
     * marks the connection as terminated.
     */
    private final CountDownLatch termination = new CountDownLatch(1);
    private final Lock printLock = new ReentrantLock();
    final PrintWriter writer;
    private @Nullable Runnable terminationHandler;

    SSEConnection(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * If the connection has already terminated, a non-null handler runs at once instead of being
     * stored, so a late registration still fires. Passing null clears the stored handler.
     */
    synchronized void setTerminationHandler(@Nullable Runnable terminationHandler) {
        boolean terminated = this.termination.getCount() == 0L;
        if (terminationHandler != null && terminated) {
            terminationHandler.run();
        } else {
            this.terminationHandler = terminationHandler;
        }
    }

    void awaitTermination() throws InterruptedException {
        this.termination.await();
    }

    void beginMessage() {
        this.printLock.lock();
    }

    /**
     * The flush happens before unlocking. The error check happens after unlocking, so the
     * termination handler never runs while the print lock is held.
     */
    void finishMessage() {
        this.writer.flush();
        this.printLock.unlock();
        if (this.writer.checkError()) {
            this.terminate();
        }
    }

    /**
     * The handler is cleared before it runs, so repeated terminate calls run it only once;
     * counting down a latch that is already at zero has no effect.
     */
    synchronized void terminate() {
        this.termination.countDown();
        Runnable handler = this.terminationHandler;
        this.terminationHandler = null;
        if (handler != null) {
            handler.run();
        }
    }

    // Unchecked
    void print(String str) {
        this.writer.print(str);
    }

    // Unchecked
    void println(String str) {
        this.writer.println(str);
    }

    // Unchecked
    void println() {
        this.writer.println();
    }

    // Unchecked
    void println(boolean b) {
        this.writer.println(b);
    }

    // Unchecked
    void println(long l) {
        this.writer.println(l);
    }

    // Unchecked
    void print(long l) {
        this.writer.print(l);
    }

    // Timekeeper thread invokes this method periodically to keep the connection alive
    void ping() {
        // A line that starts with ":" is a comment that Server-Sent Events clients ignore; a ping
        // carries no id, so it does not consume an event number.
        this.beginMessage();
        this.println(": ping");
        this.println();
        this.finishMessage();
    }
}
