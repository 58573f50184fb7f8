package net.garbenia.servlet;

final class ThreadExt {

    /**
     * Waits for the thread to end even if this thread is interrupted meanwhile; the interrupt is
     * kept and set again before returning.
     */
    static void joinUninterruptibly(Thread thread) {
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException caught) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private ThreadExt() {
        throw new UnsupportedOperationException();
    }
}
