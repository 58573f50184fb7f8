/*
 * Shallow record comparison that the reconciler uses to decide whether component props changed.
 */
package net.garbenia.servlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

final class RecordExt {

    /**
     * Reads each component through its accessor by reflection and compares with
     * ObjectExt.fastEquals, so only whitelisted value types compare by content; a record holding a
     * List equals another only when both hold the same List instance.
     */
    static boolean shallowEquals(@Nullable Record a, @Nullable Record b) throws InvocationTargetException, IllegalAccessException {
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (!Objects.equals(a.getClass(), b.getClass())) {
            return false;
        }

        for (RecordComponent component : a.getClass().getRecordComponents()) {
            Object aValue = component.getAccessor().invoke(a);
            Object bValue = component.getAccessor().invoke(b);

            if (!ObjectExt.fastEquals(aValue, bValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps reflective failures in RuntimeException so callers need not handle checked exceptions.
     */
    static boolean shallowEqualsUnchecked(@Nullable Record a, @Nullable Record b) {
        try {
            return shallowEquals(a, b);
        } catch (InvocationTargetException | IllegalAccessException caught) {
            throw new RuntimeException(caught);
        }
    }

    private RecordExt() {
        throw new UnsupportedOperationException();
    }
}
