/*
 * Pings the connection every 15 seconds until its thread is interrupted, returning at once if the
 * interrupt arrives during the sleep.
 */
package net.garbenia.servlet;

final class SSEPinger implements Runnable {
    private final SSEConnection connection;

    SSEPinger(SSEConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                // Ping every 15 seconds
                Thread.sleep(15000L);
            } catch (InterruptedException ignored) {
                return;
            }
            this.connection.ping();
        }
    }
}
