/*
 * Holds the one child element at the top of an element tree. That child can be reassigned later.
 */
package net.garbenia.servlet;

final class RootElement implements Element {
    ChildElement child;

    RootElement(
            ChildElement child
    ) {
        this.child = child;
    }
}
