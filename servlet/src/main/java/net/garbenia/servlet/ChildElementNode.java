/*
 * Node contract for anything that can sit under a parent: beyond ElementNode it adds setters for
 * the parent, sibling links, position, the orphan and moved flags, and the enclosing DOM parent
 * and previous DOM sibling. Its getElement and sibling getters narrow the inherited return types
 * to child kinds, and only the four permitted node classes implement it.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

sealed interface ChildElementNode extends ElementNode
		permits ComponentElementNode, DomElementNode, FragmentElementNode, KeyElementNode {
	@Override
	ChildElement getElement();

	void setParent(@Nullable ParentElementNode parent);

	boolean isOrphan();

	void setOrphan(boolean orphan);

	@Override
	@Nullable ChildElementNode getPrevSibling();

	void setPrevSibling(@Nullable ChildElementNode prevSibling);

	@Override
	@Nullable ChildElementNode getNextSibling();

	void setNextSibling(@Nullable ChildElementNode nextSibling);

	int getPosition();

	void setPosition(int position);

	void setMoved(boolean moved);

	void setPrevDomSibling(@Nullable DomElementNode prevDomSibling);

	void setDomParent(@Nullable DomElementNode domParent);
}
