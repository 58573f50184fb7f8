package net.garbenia.jade;

import org.jspecify.annotations.Nullable;

public interface FormActionData {
    /**
     * Null when the submission has no such field.
     */
    @Nullable String getParameter(String name);
}
