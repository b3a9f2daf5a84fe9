/*
 * Builds a ConfigElement tree in one pass over an XML pull parser's events. A stack holds the
 * elements still open. Each start tag becomes a node with its attributes, is hung under the top of
 * the stack and is then pushed. Each end tag pops it. The parser is closed whether reading
 * succeeds or fails.
 */
package com.fenvator.cardnfc.config;

import android.content.res.XmlResourceParser;

import com.fenvator.cardnfc.TsmLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;

/**
 * Reads a configuration XML resource into a tree of ConfigElement.
 */
public final class ConfigParser {

	private ConfigParser() {
	}

	/**
	 * Returns the document element, or null when the XML can't be read.
	 */
	public static ConfigElement parse(XmlResourceParser parser) {
		ConfigElement root = null;
		ArrayDeque<ConfigElement> open = new ArrayDeque<ConfigElement>();
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					ConfigElement element = new ConfigElement(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					if (open.isEmpty()) {
						root = element;
					} else {
						open.peek().children.add(element);
					}
					open.push(element);
				} else if (event == XmlPullParser.END_TAG) {
					open.pop();
				} else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
					// Text is trimmed and overwrites the element's earlier text, so only the last
					// text run inside an element is kept, even a blank one between child tags.
					open.peek().text = parser.getText().trim();
				}
			}
		} catch (Exception e) {
			TsmLog.logError("ConfigParser Exception " + e.getMessage());
			return null;
		} finally {
			parser.close();
		}
		return root;
	}
}
