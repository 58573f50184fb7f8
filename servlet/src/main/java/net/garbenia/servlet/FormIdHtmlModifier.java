/*
 * Carries a form ID as an HTML modifier, read back through getFormId.
 */
package net.garbenia.servlet;

final class FormIdHtmlModifier implements HtmlModifierImpl {
  private final String formId;

  FormIdHtmlModifier(String formId) {
    this.formId = formId;
  }

  public String getFormId() {
    return formId;
  }
}
