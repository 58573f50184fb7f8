package net.garbenia.jade;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Renders props into an element. Serializable, because windows keep components in their state
 * trees and sessions are serialized.
 */
@FunctionalInterface
public interface Component<Props extends Record> extends Serializable {
    @Nullable JadeElement component(Props props);
}
