/*
 * Blocks until the queue yields one element, then moves every other element already waiting into
 * the same list in a single drain; the class cannot be instantiated.
 */
package net.garbenia.servlet;

import java.util.List;
import java.util.concurrent.BlockingQueue;

final class BlockingQueueExt {
	static <T> void takeAll(BlockingQueue<T> queue, List<T> list) throws InterruptedException {
		list.add(queue.take());
		queue.drainTo(list);
	}

	private BlockingQueueExt() {
		throw new UnsupportedOperationException();
	}
}
