package app.net;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * SAX parser for plist documents.
 */
public class PlistParser {

	/**
	 * Builds the parsed tree on a stack whose top is index 0; each dict or array opens a new top
	 * and its closing tag pops it.
	 */
	private static class PlistHandler extends DefaultHandler {

		private boolean inKey = false;
		private boolean inString = false;
		/**
		 * Set by the plist element so that the first dict or array becomes the root instead of
		 * being added to an enclosing container.
		 */
		private boolean rootPending = false;
		private String currentKey;
		/** The text of the key or string being read, which may come in several chunks. */
		private StringBuilder text = new StringBuilder();

		private LinkedList stack = new LinkedList();
		private Object result;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if ("plist".equals(localName)) {
				rootPending = true;
			} else if ("dict".equals(localName)) {
				if (rootPending) {
					stack.addFirst(new HashMap());
					rootPending = false;
				} else {
					// A non-root dict is pushed first and then added to the container beneath it
					// (an array's new element, or a dict's value under the last key read), so it
					// becomes both that and the new top.
					Object pending = stack.get(0);
					HashMap dict = new HashMap();
					
					stack.addFirst(dict);
					if (pending instanceof HashMap) {
						((HashMap) pending).put(currentKey, dict);
					} else {
						((ArrayList) pending).add(dict);
					}
				}
				
			} else if ("key".equals(localName)) {
				inKey = true;
				text.setLength(0);
			} else if ("true".equals(localName)) {
				// Booleans go into the dict on top under the most recently read key.
				HashMap pending = (HashMap) stack.get(0);
				pending.put(currentKey, Boolean.TRUE);
			} else if ("false".equals(localName)) {
				HashMap pending = (HashMap) stack.get(0);
				pending.put(currentKey, Boolean.FALSE);
			} else if ("array".equals(localName)) {
				if(rootPending) {
					ArrayList array = new ArrayList();
					stack.addFirst(array);
					rootPending = false;
				} else { 
					// A non-root array is stored in the dict on top under the last key read, or
					// added to the array on top, then becomes the top itself.
					Object pending = stack.get(0);

					ArrayList array = new ArrayList();
					stack.addFirst(array);
					if (pending instanceof HashMap) {
						((HashMap) pending).put(currentKey, array);
					} else {
						((ArrayList) pending).add(array);
					}
				}
				
			} else if ("string".equals(localName)) {
				inString = true;
				text.setLength(0);
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("key".equals(localName)) {
				inKey = false;
			} else if ("string".equals(localName)) {
				inString = false;
			} else if ("array".equals(localName)) {
				// The last container popped is kept, so once the document ends this holds the
				// root.
				result = stack.removeFirst();
			} else if ("dict".equals(localName)) {
				result = stack.removeFirst();
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int len)
				throws SAXException {
			if(len > 0) {
				// The parser may deliver one text in several chunks (around an entity, or a long
				// text), so each chunk is added to the ones before it since the element began.
				text.append(ch, start, len);
				if (inKey) {
					currentKey = text.toString();
				}

				if (inString) {
					// The container's exact class picks the rule: a dict stores the text under
					// currentKey, an array appends it at the first chunk and then replaces that
					// last entry with the longer text.
					if(HashMap.class.equals(stack.get(0).getClass())) {
						HashMap dict = (HashMap) stack.get(0);
						String value = text.toString();
						dict.put(currentKey, value);
					} else if(ArrayList.class.equals(stack.get(0).getClass())) {
						ArrayList array = (ArrayList) stack.get(0);
						if (text.length() == len) {
							array.add(text.toString());
						} else {
							array.set(array.size() - 1, text.toString());
						}
					}
				}
			}
		}

		/**
		 * The cast only works for an array root; a dict root throws here, and parsePlist catches
		 * that and returns null.
		 */
		public List getResult() {
			return (List)result;
		}
	}

	/**
	 * Parses a plist whose root element is an array.
	 * Returns null if parsing fails.
	 */
	public static List<Object> parsePlist(InputStream inStream) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches elements by their local name, which only a namespace-aware
			// parser fills in.
			factory.setNamespaceAware(true);
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			PlistHandler handler = new PlistHandler();
			saxParser.parse(inStream, handler);
			inStream.close();
			return handler.getResult();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
