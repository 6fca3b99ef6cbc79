/*
 * Parses an XML string into a flat map with one SAX reader, built once in the static block with
 * external general and parameter entities turned off. Each parseXml call sets a new XmlMapHandler
 * on the shared reader to fill a fresh map. On an IO or SAX error, the map filled so far is
 * returned.
 */
package com.torritor.moneylocker.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * @Description:XML解析器
 */
public class XmlParser {

    public static XMLReader xmlReader = null;

    static {
        try {
            xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            //禁止解析外部实体
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException | ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    public static Map<String, String> parseXml(String xml) {
        Map<String, String> map = new HashMap<>();
        try {
            xmlReader.setContentHandler(new XmlMapHandler(map));
            // getBytes uses the platform default charset.
            xmlReader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
        } catch (IOException | SAXException e) {
            e.printStackTrace();
        }
        return map;
    }
}
