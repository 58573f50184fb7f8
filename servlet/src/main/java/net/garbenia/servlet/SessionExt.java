/*
 * Returns the JadeSession stored in the HTTP session under its class's canonical name, creating
 * and storing one on first use.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpSession;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class SessionExt {
    /**
     * A single static lock, shared by every session, keeps two concurrent requests from each
     * creating a JadeSession for the same session.
     */
    private static final Lock GET_JADE_SESSION_LOCK = new ReentrantLock();

    static JadeSession getJadeSession(HttpSession session) {
        GET_JADE_SESSION_LOCK.lock();
        try {
            JadeSession existing =
                    (JadeSession) session.getAttribute(JadeSession.class.getCanonicalName());
            if (existing != null) {
                return existing;
            } else {
                JadeSession fresh = new JadeSession();
                session.setAttribute(JadeSession.class.getCanonicalName(), fresh);
                return fresh;
            }
        } finally {
            GET_JADE_SESSION_LOCK.unlock();
        }
    }

    private SessionExt() {
    }
}
