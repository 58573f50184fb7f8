/*
 * Carries a fixed route string, which is set once in the constructor and read back through
 * getRoute.
 */
package net.garbenia.servlet;

final class RouteHtmlModifier implements HtmlModifierImpl {
    private final String route;

    RouteHtmlModifier(String route) {
        this.route = route;
    }

    String getRoute() {
        return route;
    }
}
