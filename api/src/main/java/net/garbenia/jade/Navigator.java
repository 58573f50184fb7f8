/*
 * Sends the window to a route; components obtain one from useNavigator.
 */
package net.garbenia.jade;

public interface Navigator {
    void navigateTo(String route);
}
