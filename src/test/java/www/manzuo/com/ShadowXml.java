package www.manzuo.com;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Test host stand-in: android.util.Xml.parse needs the device's native Expat, which the JVM
 * lacks, so Robolectric hands the parse to the JDK's namespace-aware SAX parser instead.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws org.xml.sax.SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (org.xml.sax.SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
