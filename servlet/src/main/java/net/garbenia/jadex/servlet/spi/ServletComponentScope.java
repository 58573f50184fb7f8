package net.garbenia.jadex.servlet.spi;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import net.garbenia.jade.spi.ComponentScope;

import org.jspecify.annotations.Nullable;

/**
 * The hooks a component gets when it runs in a servlet container:
 * {@code ((ServletComponentScope) ComponentScope.VALUE.get()).useSession()}.
 */
public interface ServletComponentScope extends ComponentScope {
    ServletContext useServletContext();

    HttpSession.Accessor useSession();

    /**
     * The attribute's value; the component renders again whenever the attribute is added,
     * replaced or removed.
     */
    @Nullable Object useSessionAttributeImmediately(String attribute);
}
