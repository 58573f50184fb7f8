/*
 * Pairs a child element with the string key that getKey returns.
 */
package net.garbenia.servlet;

final class KeyElement implements ChildElement {

	String key;
	ChildElement child;

	KeyElement(String key, ChildElement child) {
		this.key = key;
		this.child = child;
	}

	@Override
	public String getKey() {
		return key;
	}

}
