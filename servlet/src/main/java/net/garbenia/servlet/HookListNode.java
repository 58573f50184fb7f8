/*
 * A doubly linked list node that every permitted hook node type implements. HookListAccess reads
 * and writes its next and previous links.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

sealed interface HookListNode permits UseEffectHookListNode, UseMemoHookListNode, UseReaderHookListNode, UseResourceHookListNode, UseRouteHookListNode, UseStateHookListNode, UseImpureHookListNode, UseValueHookListNode {
  @Nullable HookListNode getNextSibling();

  void setNextSibling(@Nullable HookListNode nextSibling);

  @Nullable HookListNode getPrevSibling();

  void setPrevSibling(@Nullable HookListNode prevSibling);
}
