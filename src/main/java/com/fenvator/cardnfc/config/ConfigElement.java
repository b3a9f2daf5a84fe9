package com.fenvator.cardnfc.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One element of a configuration XML file: its name, attributes, text and child elements.
 */
public class ConfigElement {
	final String name;
	final HashMap<String, String> attributes = new HashMap<String, String>();
	final ArrayList<ConfigElement> children = new ArrayList<ConfigElement>();
	/**
	 * Null for an element that has no text.
	 */
	String text = null;

	ConfigElement(String name) {
		this.name = name;
	}

	/**
	 * Finds a descendant by a dotted path that starts with this element's own name, e.g.
	 * "city_root.city_list"; null when a step has no child of that name.
	 */
	public ConfigElement findNode(String path) {
		// The path must start with this element's name, so findNode("city_list") on the root
		// returns null. An empty segment matches no child.
		String[] names = path.split("\\.");
		if (!names[0].equals(name))
			return null;
		ConfigElement node = this;
		for (int i = 1; i < names.length && node != null; i++) {
			ConfigElement found = null;
			// When siblings share a name, the first one wins.
			for (ConfigElement child : node.children) {
				if (child.name.equals(names[i])) {
					found = child;
					break;
				}
			}
			node = found;
		}
		return node;
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * An index outside 0 to getChildCount() minus 1 throws.
	 */
	public ConfigElement getChild(int index) {
		return children.get(index);
	}

	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public String getText() {
		return text;
	}
}
