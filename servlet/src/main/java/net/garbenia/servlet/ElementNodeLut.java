/*
 * Maps element node ids to nodes in a TreeMap. Id -1 means no id: put rejects it with
 * IllegalStateException, and remove ignores it. Removing any other id that is absent throws. A put
 * with an existing id replaces the node.
 */
package net.garbenia.servlet;

import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

final class ElementNodeLut {

    final TreeMap<Long, ElementNode> map = new TreeMap<>();

    void put(long elementNodeId, ElementNode node) {
        if (elementNodeId == -1) {
            throw new IllegalStateException("-1 is reserved. It is used to indicate absence of an id");
        }
        map.put(elementNodeId, node);
    }

    void remove(long elementNodeId) {
        if (elementNodeId == -1) {
            return;
        }
        ElementNode removed = map.remove(elementNodeId);
        if (removed == null) {
            throw new IllegalStateException(
                "Element with id %d not found".formatted(elementNodeId)
            );
        }
    }

    @Nullable ElementNode getElementById(long elementNodeId) {
        return map.get(elementNodeId);
    }
}
