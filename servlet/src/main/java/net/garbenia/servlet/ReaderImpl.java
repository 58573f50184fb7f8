/*
 * Pairs a fixed snapshot with a trigger: value() keeps returning the captured value, while
 * rereading is handed to the trigger.
 */
package net.garbenia.servlet;

import net.garbenia.jade.Reader;

final class ReaderImpl<T> implements Reader<T> {
  private final T snapshot;
  private final Reader.Trigger trigger;

  ReaderImpl(T snapshot, Trigger trigger) {
    this.snapshot = snapshot;
    this.trigger = trigger;
  }

  public T value() {
    return this.snapshot;
  }

  public void reread() {
    this.trigger.reread();
  }

  @Override
  public Reader.Trigger trigger() {
    return this.trigger;
  }
}
