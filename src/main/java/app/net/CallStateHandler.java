/*
 * Turns a park notice into a flat map of string values. A notice starting with a brace is read as
 * JSON and each top-level key is copied with its value as a string. Anything else goes through a
 * namespace-aware SAX parse with this class as the content handler. startElement decides whether
 * the opening element is one of the tracked local names, characters holds its text, and endElement
 * stores that text under the name. The two identity elements also contribute their display
 * attributes, and any failure in either path yields null.
 */
package app.net;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CallStateHandler implements ContentHandler {

    /**
     * Text from the most recent characters call; endElement resets it to an empty string.
     */
    private String currentText;

    /**
     * Keyed by local element name, plus parker-display and parked-display; startDocument clears it
     * before each parse.
     */
    private HashMap<String, String> values = new HashMap<String, String>();
    /**
     * Attributes last seen for each local name; a repeated tag overwrites the earlier entry.
     */
    private HashMap<String, Attributes> attributesByTag = new HashMap<String, Attributes>();

    /**
     * Local name of the tracked element now open, or null while the open element is not tracked.
     */
    private String currentTag;

    public CallStateHandler() {

    }

    /**
     * Null both for a key never stored and for a key stored with a null value.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * The values of a park notice: the park-info XML of a NOTIFY body, or the park push's JSON
     * object, which names its values as the XML does. Null when the notice is neither.
     */
    public static HashMap<String, String> parse(String notice) {
        try {
            // Leading whitespace is ignored when choosing JSON. A null notice throws here, and the
            // catch below turns that into null.
            if (notice.trim().startsWith("{")) {
                HashMap<String, String> values = new HashMap<String, String>();
                JSONObject json = new JSONObject(notice);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString gives non-string values in their string form, so numbers and
                    // booleans are kept as text.
                    values.put(key, json.getString(key));
                }
                return values;
            }
            CallStateHandler handler = new CallStateHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches local names, which a parser gives only with namespaces on.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // The handler callbacks fill handler.values while this call runs.
            reader.parse(new InputSource(new StringReader(notice)));
            return handler.values;
        } catch (Exception e) {
            // Malformed JSON or XML, or a failure setting up the parser, gives null rather than a
            // partial map.
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator) {
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        values.clear();
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException {
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
     * java.lang.String)
     */
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
     */
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Recorded for every element, tracked or not.
        attributesByTag.put(localName, atts);
        if ("call-id".equalsIgnoreCase(localName)) {
            currentTag = localName;
        } else if ("state".equalsIgnoreCase(localName)) {
            currentTag = localName;
        } else if ("retrieve-number".equalsIgnoreCase(localName)) {
            currentTag = localName;
        } else if ("parker-identity".equalsIgnoreCase(localName)) {
            // The display attribute is read at the start tag; when it is absent the stored value
            // is null.
            values.put("parker-display", atts.getValue("display"));
            currentTag = localName;
        } else if ("parked-identity".equalsIgnoreCase(localName)) {
            values.put("parked-display", atts.getValue("display"));
            currentTag = localName;
        } else if ("call-type".equalsIgnoreCase(localName)) {
            currentTag = localName;
        } else {
            // An untracked element clears currentTag, so its text is not stored.
            currentTag = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // A tracked element with no text of its own stores whatever currentText last held: null,
        // an empty string, or whitespace read before its start tag.
        if (!TextUtils.isEmpty(currentTag)) {
            values.put(currentTag, currentText);
        }
        currentText = "";
        currentTag = null;
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        currentText = new String(ch, start, length);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
     * java.lang.String)
     */
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
     */
    public void skippedEntity(String name) throws SAXException {
    }

}
