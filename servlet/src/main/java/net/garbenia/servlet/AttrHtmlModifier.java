/*
 * Declares one accessor, getName, which BooleanAttrHtmlModifier implements by returning its
 * lowercased name.
 */
package net.garbenia.servlet;

interface AttrHtmlModifier {
	String getName();
}
