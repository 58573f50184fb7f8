/*
 * Code run with a submitted form's fields, attached through newJavaActionModifier.
 */
package net.garbenia.jade;

@FunctionalInterface
public interface FormAction {
    void action(FormActionData data);
}
