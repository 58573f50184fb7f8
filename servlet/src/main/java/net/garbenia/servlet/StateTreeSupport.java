package net.garbenia.servlet;

import net.garbenia.arbor.HomogeneousTreeOps;

import org.jspecify.annotations.Nullable;

/**
 * Forwards insertAfter to the arbor library's tree operations over StateTreeAccess. The private
 * constructor throws, so the class cannot be created even by reflection.
 */
final class StateTreeSupport {
    private static final HomogeneousTreeOps<StateTreeNode> TREE_OPS =
            new HomogeneousTreeOps<>(StateTreeAccess.INSTANCE);

    static void insertAfter(StateTreeNode parent, @Nullable StateTreeNode reference, StateTreeNode node) {
        TREE_OPS.insertAfter(parent, reference, node);
    }

    private StateTreeSupport() {
        throw new UnsupportedOperationException();
    }
}
