/*
 * Lets a Scheduler serve as an Executor bound to one window, so every command it gets is scheduled
 * for that window.
 */
package net.garbenia.servlet;

import java.util.concurrent.Executor;

final class WindowScheduler implements Executor {

  private final Scheduler scheduler;
  private final JadeWindow window;

  WindowScheduler(Scheduler scheduler, JadeWindow window) {
    this.scheduler=scheduler;
    this.window=window;
  }

  public void schedule(Runnable command) {
    scheduler.schedule(window, command);
  }

  @Override
  public void execute(Runnable command) {
    schedule(command);
  }
}
