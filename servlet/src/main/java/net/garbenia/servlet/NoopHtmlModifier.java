/*
 * Shared HtmlModifierImpl that declares no members; the private constructor leaves INSTANCE as the
 * way to obtain it.
 */
package net.garbenia.servlet;

final class NoopHtmlModifier implements HtmlModifierImpl {

    private NoopHtmlModifier() {}

    static final NoopHtmlModifier INSTANCE = new NoopHtmlModifier();
}
