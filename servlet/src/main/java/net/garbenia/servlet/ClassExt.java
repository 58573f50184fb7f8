package net.garbenia.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;

final class ClassExt {

    /**
     * The resource named relative to the class, as Class.getResource finds it; null when absent.
     */
    static @Nullable URI getResourceAsUri(Class<?> clazz, String name) {
        final var url = clazz.getResource(name);
        if (url == null) {
            return null;
        }
        try {
            return url.toURI();
        } catch (URISyntaxException caught) {
            throw new IllegalStateException(caught);
        }
    }

    private ClassExt() {
        throw new UnsupportedOperationException();
    }
}
