/*
 * Replaces the head of a non-empty LinkedList; an empty list throws IllegalStateException instead
 * of set's IndexOutOfBoundsException.
 */
package net.garbenia.servlet;

import java.util.LinkedList;

import org.jspecify.annotations.NullUnmarked;

final class LinkedListExt {

	@NullUnmarked
	static <T> void replaceFirst(LinkedList<T> list, T value) {
		if (list.isEmpty()) {
			throw new IllegalStateException();
		}
		list.set(0, value);
	}

	private LinkedListExt() {
		// Throws so the class cannot be instantiated, even by reflection.
		throw new UnsupportedOperationException();
	}
}
