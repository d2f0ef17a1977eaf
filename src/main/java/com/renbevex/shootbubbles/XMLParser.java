/*
 * Reads an XML stream into a tree of XMLObject with Android's pull parser, keeping names,
 * attributes and nesting and dropping text, comments and the prolog. parseXml skips ahead to the
 * first start tag. readElement then recurses, and each call consumes its own element up to the
 * matching end tag.
 */
package com.renbevex.shootbubbles;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

	// Returns the document's root element, or null when it has none.
	public static XMLObject parseXml(InputStream stream) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding tells the pull parser to detect the encoding itself, from the prolog or
		// from the bytes.
		parser.setInput(stream, null);
		int event = parser.getEventType();
		while (event != XmlPullParser.START_TAG) {
			if (event == XmlPullParser.END_DOCUMENT) {
				return null;
			}
			event = parser.next();
		}
		return readElement(parser);
	}

	private static XMLObject readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		XMLObject obj = new XMLObject(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			obj.getParams().put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		int event;
		// Nested start tags recurse and consume their own end tags, so the END_TAG that ends this
		// loop belongs to this element. Text events are passed over.
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				obj.getChilds().add(readElement(parser));
			}
		}
		return obj;
	}
}
