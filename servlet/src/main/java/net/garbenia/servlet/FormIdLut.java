/*
 * Maps form IDs to element node IDs. Registering an ID again replaces its node ID, and looking up
 * an unknown ID returns null.
 */
package net.garbenia.servlet;

import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

final class FormIdLut {
  private final TreeMap<String, Long> map;

  FormIdLut() {
    map = new TreeMap<>();
  }

  void unregister(String formId) {
    map.remove(formId);
  }

  void register(String formId, long elementNodeId) {
    map.put(formId, elementNodeId);
  }

  @Nullable Long lookupNodeIdByFormId(String formId) {
    return map.get(formId);
  }
}
