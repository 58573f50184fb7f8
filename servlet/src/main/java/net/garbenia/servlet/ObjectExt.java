/*
 * Static helper giving a cheap equality test: value equality for a fixed set of boxed primitives,
 * String and UUID, identity for all other types.
 */
package net.garbenia.servlet;

import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

final class ObjectExt {

    private static final Set<Class<?>> WHITELIST = Set.of(
            Integer.class,
            Float.class,
            Double.class,
            Boolean.class,
            Short.class,
            Character.class,
            String.class,
            Byte.class,
            Long.class,
            UUID.class
    );

    /**
     * Two nulls are equal; otherwise both must share a runtime class. For example Integer 1 and
     * Long 1 are unequal, and two distinct ArrayList instances with equal contents are unequal
     * too, since ArrayList is not whitelisted.
     */
    static boolean fastEquals(@Nullable Object a, @Nullable Object b) {
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (!a.getClass().equals(b.getClass())) {
            return false;
        }

        if (a == b) {
            return true;
        }

        if (WHITELIST.contains(a.getClass())) {
            return a.equals(b);
        }

        return false;
    }

    private ObjectExt() {
        throw new UnsupportedOperationException();
    }
}
