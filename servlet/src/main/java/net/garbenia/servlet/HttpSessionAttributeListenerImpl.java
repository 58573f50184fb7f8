package net.garbenia.servlet;

import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;

/// An impl of [HttpSessionAttributeListener] which listens for events for all sessions
/// on the given Servlet [jakarta.servlet.ServletContext].
///
/// @see JadeSession#sessionAttributeEventBus
final class HttpSessionAttributeListenerImpl implements HttpSessionAttributeListener {

  /**
   * Fires for every session in the context, so each change reaches only the bus of the session
   * that changed. Only the attribute name is dispatched, not its value.
   */
  @Override
  public void attributeAdded(HttpSessionBindingEvent event) {
    JadeSession session = SessionExt.getJadeSession(event.getSession());
    session.sessionAttributeEventBus.dispatchAttributeChanged(event.getName());
  }

  @Override
  public void attributeRemoved(HttpSessionBindingEvent event) {
    JadeSession session;
    try {
      session = SessionExt.getJadeSession(event.getSession());
    } catch (IllegalStateException e) {
        // No JadeSession is available for this session, so there is nothing to notify.
        return;
    }
    session.sessionAttributeEventBus.dispatchAttributeChanged(event.getName());
  }

  /**
   * Dispatches the name alone; the old value in the event is not passed on.
   */
  @Override
  public void attributeReplaced(HttpSessionBindingEvent event) {
    // Read the replaced attribute back from the session before dispatching the change;
    // the returned value itself is not used.
    event.getSession().getAttribute(event.getName());
    JadeSession session = SessionExt.getJadeSession(event.getSession());
    session.sessionAttributeEventBus.dispatchAttributeChanged(event.getName());
  }
}
