/*
 * Sealed common type of ChildElement and RootElement, allowing exhaustive switches.
 */
package net.garbenia.servlet;

sealed interface Element permits ChildElement, RootElement {
}
