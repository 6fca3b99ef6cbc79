/*
 * Collects leaf text through SAX. startElement clears the buffer and marks a possible leaf,
 * characters appends, and endElement stores the text only if no child ended in between. A later
 * element with the same tag overwrites an earlier one.
 */
package com.torritor.moneylocker.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Map;

/**
 * SAX handler for XmlParser: puts the text of each leaf element under its tag name, so
 * "<xml><err_code>0</err_code></xml>" gives {err_code=0}. Elements with child elements are skipped.
 */
public class XmlMapHandler extends DefaultHandler {
    private final Map<String, String> map;
    private final StringBuilder text = new StringBuilder();
    /**
     * True from an element's start until the next end; a child's end clears it, so the parent's
     * own end stores nothing.
     */
    private boolean leaf;

    public XmlMapHandler(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        leaf = true;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text into several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (leaf) {
            // The text is stored untrimmed, under qName as written, including any prefix.
            map.put(qName, text.toString());
        }
        leaf = false;
        text.setLength(0);
    }
}
