/*
 * One parsed XML element: its tag name, its attributes as a name-to-value map, and its child
 * elements. Text content is not kept. The getters return the live collections, which is how
 * XMLParser fills them.
 */
package com.renbevex.shootbubbles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMLObject {
	private final String name_;
	private final HashMap<String, String> params_ = new HashMap<String, String>();
	private final List<XMLObject> childs_ = new ArrayList<XMLObject>();

	public XMLObject(String name) {
		name_ = name;
	}

	public String getName() {
		return name_;
	}

	// the element's attributes
	public HashMap<String, String> getParams() {
		return params_;
	}

	// the element's child elements, in document order
	public List<XMLObject> getChilds() {
		return childs_;
	}
}
