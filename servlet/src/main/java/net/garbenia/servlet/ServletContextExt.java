/*
 * Reads two servlet context init parameters as numbers, using the defaults here when a parameter
 * is absent.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContext;

import java.time.Duration;
import java.util.Optional;

final class ServletContextExt {
    /**
     * The parameter key is this class's canonical name followed by
     * ".INIT_PARAMETER_MAX_WINDOWS_PER_SESSION".
     */
    static String INIT_PARAMETER_MAX_WINDOWS_PER_SESSION =
            ServletContextExt.class.getCanonicalName() + ".INIT_PARAMETER_MAX_WINDOWS_PER_SESSION";
    static String DEFAULT_VALUE_MAX_WINDOWS_PER_SESSION = "10";

    /**
     * A value that is present but not numeric makes Integer.parseInt throw NumberFormatException.
     */
    static int getMaxWindowsPerSession(ServletContext servletContext) {
        String value = servletContext.getInitParameter(INIT_PARAMETER_MAX_WINDOWS_PER_SESSION);
        return Integer.parseInt(Optional.ofNullable(value).orElse(DEFAULT_VALUE_MAX_WINDOWS_PER_SESSION));
    }

    static String INIT_PARAMETER_RESOURCE_MAX_AGE =
            ServletContextExt.class.getCanonicalName() + ".INIT_PARAMETER_RESOURCE_MAX_AGE";
    /**
     * 365 days in seconds, which is "31536000".
     */
    static String DEFAULT_VALUE_RESOURCE_MAX_AGE =
            String.valueOf(Duration.ofDays(365L).toSeconds());

    static long getResourceMaxAge(ServletContext servletContext) {
        String value = servletContext.getInitParameter(INIT_PARAMETER_RESOURCE_MAX_AGE);
        // The value is parsed as an int and then widened to long, so a value beyond the int range
        // throws NumberFormatException.
        return Integer.parseInt(Optional.ofNullable(value).orElse(DEFAULT_VALUE_RESOURCE_MAX_AGE));
    }

    private ServletContextExt() {
        throw new UnsupportedOperationException();
    }
}
