/*
 * Exposes one session attribute as a listenable readable value. While activated it stays
 * registered on the event bus under its attribute name, and each change notification it receives
 * becomes a signal so listeners can read again.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpSession;

import java.util.concurrent.atomic.AtomicReference;

import net.garbenia.jade.AbstractListenableReadable;

import org.jspecify.annotations.Nullable;

final class SessionAttributeReadable extends AbstractListenableReadable<@Nullable Object>
        implements SessionAttributeEventBus.Listener {
  private final String attribute;
  private final SessionAttributeEventBus eventBus;
  private final HttpSession.Accessor accessor;

  SessionAttributeReadable(
          String attribute,
          SessionAttributeEventBus eventBus, HttpSession.Accessor accessor) {
    super();
    this.attribute = attribute;
    this.eventBus = eventBus;
    this.accessor = accessor;
  }

  protected void activate() {
    this.eventBus.addListener(this.attribute, this);
  }

  protected void deactivate() {
    this.eventBus.removeListener(this.attribute, this);
  }

  public @Nullable Object read() {
    // The accessor callback returns nothing, so the attribute is carried out through this holder;
    // if the callback is not run, the holder stays empty and null is returned.
    AtomicReference<Object> ref = new AtomicReference<>();
    this.accessor.access(session -> {
      Object value = session.getAttribute(this.attribute);
      ref.setPlain(value);
    });
    return ref.getPlain();
  }

  @Override
  public void handleSessionAttributeChanged() {
    super.signal();
  }
}
