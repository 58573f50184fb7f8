/*
 * Pairs a component with its props record; invoke calls the component on those props and returns
 * the element it renders, which may be null. Its key is always null.
 */
package net.garbenia.servlet;

import net.garbenia.jade.Component;
import net.garbenia.jade.JadeElement;

import org.jspecify.annotations.Nullable;

final class ComponentElement<Props extends Record> implements ChildElement {
	Component<Props> component;
	Props props;

	ComponentElement(Component<Props> component, Props props) {
		this.component = component;
		this.props = props;
	}

	@Override
	public @Nullable String getKey() {
		return null;
	}

	@SuppressWarnings("unused")
	public @Nullable JadeElement invoke() {
		return component.component(props);
	}
}
