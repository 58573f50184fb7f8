/*
 * Wraps a Runnable so that it can be cancelled before it runs, and so callers can ask whether it
 * has started.
 */
package net.garbenia.servlet;

final class Task implements Runnable {

  private volatile boolean pending=true;
  private volatile boolean cancelled=false;

  private final Runnable runnable;

  Task(Runnable runnable) {
    this.runnable=runnable;
  }

  @Override
  public void run() {
    // The flag is cleared before the cancel check, so a cancelled task also stops being pending
    // once it runs.
    pending=false;

    if (cancelled) {
      return;
    }

    runnable.run();
  }

  boolean isPending() {
    return pending;
  }

  boolean isCancelled() {
    return cancelled;
  }

  void cancel() {
    cancelled=true;
  }
}
