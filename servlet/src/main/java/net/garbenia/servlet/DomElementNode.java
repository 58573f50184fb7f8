/*
 * Marks the element nodes that map to DOM nodes: tags and text.
 */
package net.garbenia.servlet;

sealed interface DomElementNode extends ChildElementNode permits TagElementNode, TextElementNode {
}
