/*
 * Parses one park notice through a namespace-aware SAX reader, with CallStateHandler as its
 * content handler, then reads back the flat keys that the handler collected from it. The handler
 * is registered before parse starts, so it receives every element and attribute event the reader
 * sends.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class CallStateHandlerTest {

    @Test
    public void parkNoticeGivesTheKeysTheParkScreenReads() throws Exception {
        String body = "<park-info><call-id>c1</call-id><state>parked</state>"
            + "<parked-identity display=\"Ann Lee\">sip:102@pbx.test</parked-identity>"
            + "<retrieve-number>*7001</retrieve-number><call-type>audio</call-type></park-info>";
        CallStateHandler handler = new CallStateHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(body)));
        assertEquals("parked", handler.getValue("state"));
        // The display attribute is read under the key parked-display rather than its element's
        // name, so attribute keys and element keys differ.
        assertEquals("Ann Lee", handler.getValue("parked-display"));
        assertEquals("*7001", handler.getValue("retrieve-number"));
    }
}
