/*
 * Starts the framework when the servlet container boots. It creates an instance of a
 * JadeApplication class found by the container and builds that application's root element while
 * JadeScopeImpl is bound as the scope. It then sets UTF-8 for requests and responses and registers
 * a session-attribute listener and six servlets, all under /_jade except the page servlet. One
 * ResourceManager and one RootElement are shared by the servlets that need them. The page and
 * event-stream servlets also receive context-qualified endpoint paths so that rendered pages can
 * point back at the other endpoints.
 */
package net.garbenia.servlet;

import jakarta.servlet.ServletContainerInitializer;
import jakarta.servlet.ServletContext;
import jakarta.servlet.annotation.HandlesTypes;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.garbenia.jade.JadeApplication;
import net.garbenia.jade.JadeElement;
import net.garbenia.jade.UnexpectedImplException;
import net.garbenia.jade.spi.JadeScope;

@HandlesTypes(JadeApplication.class)
public final class JadeInitializer implements ServletContainerInitializer {
    public void onStartup(final Set<Class<?>> classes, final ServletContext ctx) {
        // If the container found no JadeApplication class, orElseThrow fails startup with
        // NoSuchElementException. If it found several, only one is used, and which one depends on
        // the set's iteration order.
        final var clazz = classes.stream().findFirst().orElseThrow();
        JadeApplication application;
        try {
            // getConstructor finds only a public no-argument constructor. Any reflection failure,
            // including an exception thrown by that constructor, is wrapped in
            // IllegalStateException.
            application = (JadeApplication) clazz.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                 NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }

        // The scope is bound only while createRootElement runs, and the finally block removes it
        // even when building the tree throws. Element factory calls made through JadeScope
        // therefore work only inside that call.
        JadeScope.VALUE.set(JadeScopeImpl.INSTANCE);
        JadeElement element;
        try {
            element = application.createRootElement();
        } finally {
            JadeScope.VALUE.remove();
        }
        // The root must be one of this module's ChildElement types, which are what JadeScopeImpl
        // produces. Any other JadeElement ends in UnexpectedImplException below.
        if (element instanceof ChildElement impl) {
            final var rootElement = new RootElement(impl);
            // Pages and posted fields are UTF-8 throughout.
            ctx.setRequestCharacterEncoding(StandardCharsets.UTF_8.name());
            ctx.setResponseCharacterEncoding(StandardCharsets.UTF_8.name());

            // HttpSessionAttributeListener
            {
                final var httpSessionAttributeListener = new HttpSessionAttributeListenerImpl();
                ctx.addListener(httpSessionAttributeListener);
            }

            // JSBundleServlet
            final var jsBundlePath = "/_jade/bundle.js";
            // The qualified form carries the context path so that links written into pages resolve
            // when the application is not deployed at the root. For example, context "/shop" gives
            // "/shop/_jade/bundle.js", while the servlet mapping itself stays context-relative.
            final var qualifiedJsBundlePath = ctx.getContextPath() + jsBundlePath;
            {
                final var jsBundleServlet = new JadeJsBundleServlet();
                final var registeredJsBundleServlet = ctx.addServlet(JadeJsBundleServlet.class.getCanonicalName(),
                        jsBundleServlet);
                registeredJsBundleServlet.addMapping(jsBundlePath);
            }

            // ResourceServlet
            final var resourcePath = "/_jade/resources/";
            final var qualifiedResourcePath = ctx.getContextPath() + resourcePath;
            // The ResourceManager gets the context-qualified prefix because the resource servlet
            // looks resources up by the full request URI, which includes the context path.
            final var resourceManager = new ResourceManager(qualifiedResourcePath);
            {
                final var resourceServlet = new JadeResourceServlet(resourceManager);
                final var registeredResourceServlet = ctx.addServlet(JadeResourceServlet.class.getCanonicalName(),
                        resourceServlet);
                // The trailing "*" makes this a path mapping, so every URL under /_jade/resources/
                // reaches the resource servlet.
                registeredResourceServlet.addMapping(resourcePath + "*");
            }

            // NavigateServlet
            final var navigateCommandPath = "/_jade/navigate";
            final var qualifiedNavigateCommandPath = ctx.getContextPath() + navigateCommandPath;
            {
                final var navigateServlet = new JadeAsyncNavigateServlet(rootElement, resourceManager);
                final var registeredNavigateServlet = ctx.addServlet(JadeAsyncNavigateServlet.class.getCanonicalName(),
                        navigateServlet);
                registeredNavigateServlet.addMapping(navigateCommandPath);
            }

            // SSE
            final var eventStreamPath = "/_jade/event-stream/";
            // The event-stream path must be known here because the page servlet below needs it,
            // although its servlet is registered last.
            final var qualifiedEventStreamPath = ctx.getContextPath() + eventStreamPath;

            // action handler
            final var enhancedActionPath = "/_jade/action";
            final var qualifiedEnhancedActionPath = ctx.getContextPath() + enhancedActionPath;
            {
                final var enhancedActionServlet = new JadeAsyncActionServlet(resourceManager, rootElement);
                final var registeredEnhancedActionServlet = ctx.addServlet(JadeAsyncActionServlet.class.getCanonicalName(),
                        enhancedActionServlet);
                registeredEnhancedActionServlet.addMapping(enhancedActionPath);
            }

            // PageServlet
            {
                final var pageServlet = new JadePageServlet(resourceManager, rootElement, qualifiedEventStreamPath,
                        qualifiedNavigateCommandPath, qualifiedEnhancedActionPath, qualifiedJsBundlePath);
                final var registeredPageServlet = ctx.addServlet(JadePageServlet.class.getCanonicalName(), pageServlet);
                // "/" is the servlet default mapping, so any request that no /_jade mapping
                // matches, such as "/products/42", reaches the page servlet. Registration order
                // does not affect which mapping wins.
                registeredPageServlet.addMapping("/");
            }

            // EventStreamServlet
            {
                // This servlet receives the bare context path and the navigate and action paths,
                // but not the bundle or event-stream paths.
                final var eventStreamServlet = new JadeEventStreamServlet(resourceManager, rootElement, ctx.getContextPath(), qualifiedNavigateCommandPath, qualifiedEnhancedActionPath);
                final var registeredEventStreamServlet = ctx.addServlet(JadeEventStreamServlet.class.getCanonicalName(), eventStreamServlet);
                registeredEventStreamServlet.addMapping(eventStreamPath + "*");
            }
        } else {
            throw new UnexpectedImplException();
        }
    }
}
