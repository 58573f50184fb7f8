package net.garbenia.servlet;

import java.io.Serializable;

final class StringExt {
    /**
     * Escapes <, >, & and double quotes, but not single quotes. For example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    static String escapeHtml(String text) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // Serializable is a common supertype of String and boxed Character, so an unescaped
            // char is appended as the character itself.
            Serializable seq = switch (ch) {
                case '<' -> "&lt;";
                case '>' -> "&gt;";
                case '&' -> "&amp;";
                case '"' -> "&quot;";
                default -> ch;
            };
            buf.append(seq);
        }
        return buf.toString();
    }

    private StringExt() {
        throw new UnsupportedOperationException();
    }
}
