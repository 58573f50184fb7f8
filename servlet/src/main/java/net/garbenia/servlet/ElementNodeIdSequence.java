/*
 * Hands out ids 0, 1, 2 and so on; pop returns the current value, then increments it.
 */
package net.garbenia.servlet;

import java.io.Serializable;

final class ElementNodeIdSequence implements Serializable {

    private long value = 0;

    long pop() {
        long value = this.value;
        this.value += 1;
        return value;
    }
}
