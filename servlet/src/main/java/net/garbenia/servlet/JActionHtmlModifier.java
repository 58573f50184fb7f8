/*
 * Carries the form action of a tag element; the Hydrator attaches an action whenever one is
 * present.
 */
package net.garbenia.servlet;

import net.garbenia.jade.FormAction;

public final class JActionHtmlModifier implements HtmlModifierImpl {

    private final FormAction action;

    JActionHtmlModifier(final FormAction action) {
        this.action = action;
    }

    FormAction getAction() {
        return action;
    }
}
