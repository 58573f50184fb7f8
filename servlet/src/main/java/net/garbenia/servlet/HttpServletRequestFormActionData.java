/*
 * Supplies form action parameters by reading them from the wrapped servlet request. getParameter
 * returns null when the request has no such parameter.
 */
package net.garbenia.servlet;

import jakarta.servlet.http.HttpServletRequest;

import net.garbenia.jade.FormActionData;

import org.jspecify.annotations.Nullable;

final class HttpServletRequestFormActionData implements FormActionData {
  private final HttpServletRequest request;

  HttpServletRequestFormActionData(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public @Nullable String getParameter(String name) {
    return request.getParameter(name);
  }
}
