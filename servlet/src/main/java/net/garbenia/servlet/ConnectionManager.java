/*
 * Tracks a connected flag and notifies every registered listener each time the flag flips.
 * Listeners are held by identity, so two equal listener objects are both kept. Flag changes and
 * set updates are synchronized, while isConnected reads the volatile flag without locking. Setting
 * the state it already has throws IllegalStateException.
 */
package net.garbenia.servlet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class ConnectionManager {
	private volatile boolean connected = false;
	private final Set<ConnectionListener> registered = Collections.newSetFromMap(new IdentityHashMap<>());

	interface ConnectionListener {
		void handleConnectionStatusChanged();
	}

	synchronized void add(ConnectionListener listener) {
		registered.add(listener);
	}

	synchronized void remove(ConnectionListener listener) {
		registered.remove(listener);
	}

	boolean isConnected() {
		return connected;
	}

	synchronized void setConnected() {
		if (connected) {
			throw new IllegalStateException();
		}

		this.connected = true;

		// Listeners run while the lock is held and the live set is being iterated, so a callback
		// must not add or remove listeners itself.
		for (ConnectionListener registered : this.registered) {
			registered.handleConnectionStatusChanged();
		}
	}

	synchronized void setDisconnected() {
		if (!connected) {
			throw new IllegalStateException();
		}

		this.connected = false;

		for (ConnectionListener registered : this.registered) {
			registered.handleConnectionStatusChanged();
		}
	}
}
