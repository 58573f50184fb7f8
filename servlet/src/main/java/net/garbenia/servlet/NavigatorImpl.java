/*
 * Records a navigation request without performing it: navigateTo stores the route in destination
 * unless it equals the router's current route, leaving it for other code to read.
 */
package net.garbenia.servlet;

import net.garbenia.jade.Navigator;

import org.jspecify.annotations.Nullable;

final class NavigatorImpl implements Navigator {

    private final Router router;
    @Nullable String destination;

    NavigatorImpl(Router router) {
        this.router = router;
    }

    public void navigateTo(String route) {
        if (router.route.equals(route)) {
            return;
        }

        destination = route;
    }
}
