package net.garbenia.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class Lcs {

    /**
     * A longest common subsequence of a and b, in order. For example, C, A, B and A, B, C give A,
     * B.
     */
    static <T> List<T> lcs(List<T> a, List<T> b) {
        // lengths[i][j] is the length of an LCS of the suffixes a[i..] and b[j..].
        final int[][] lengths = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                lengths[i][j] = Objects.equals(a.get(i), b.get(j))
                        ? lengths[i + 1][j + 1] + 1
                        : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
            }
        }
        final List<T> result = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < a.size() && j < b.size()) {
            if (Objects.equals(a.get(i), b.get(j))) {
                result.add(a.get(i));
                i++;
                j++;
            } else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return Collections.unmodifiableList(result);
    }

    private Lcs() {
        throw new UnsupportedOperationException();
    }
}
