/*
 * Adapts the sibling links of HookListNode to ListAccess, so generic list code can link and walk
 * hook nodes. Each method delegates straight to the node.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.ListAccess;

import org.jspecify.annotations.Nullable;

final class HookListAccess implements ListAccess<HookListNode> {
  /**
   * The single shared instance. The private constructor prevents any other instance from being
   * created.
   */
  static final HookListAccess INSTANCE = new HookListAccess();

  private HookListAccess() {
  }

  @Override
  public @Nullable HookListNode getNextSibling(HookListNode target) {
    return target.getNextSibling();
  }

  @Override
  public @Nullable HookListNode getPrevSibling(HookListNode target) {
    return target.getPrevSibling();
  }

  @Override
  public void setNextSibling(HookListNode target, @Nullable HookListNode nextSibling) {
    target.setNextSibling(nextSibling);
  }

  @Override
  public void setPrevSibling(HookListNode target, @Nullable HookListNode prevSibling) {
    target.setPrevSibling(prevSibling);
  }
}
