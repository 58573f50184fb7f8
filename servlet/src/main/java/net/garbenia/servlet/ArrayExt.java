package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class ArrayExt {

    /**
     * Null equals only null; otherwise both arrays have the same length and their elements are
     * pairwise equal under ObjectExt.fastEquals.
     */
    static boolean fastEquals(@Nullable Object @Nullable [] a, @Nullable Object @Nullable [] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!ObjectExt.fastEquals(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    private ArrayExt() {
        throw new UnsupportedOperationException();
    }
}
