// Stand-in for the report engine API: XML factories of the JDK with external access switched off.
package com.inet.classloader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;

/**
 * Creates the JDK's own XML factories (never one found on the class path), set so that documents
 * cannot reach external entities, DTDs or stylesheets.
 */
public class LoaderUtils {

    private LoaderUtils() {
    }

    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_SCHEMA, "" );
        factory.setExpandEntityReferences( false );
        return factory;
    }

    public static TransformerFactory newTransformerFactory() {
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" );
        return factory;
    }

    public static SAXParserFactory newSaxParserFactory() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        return factory;
    }
}
