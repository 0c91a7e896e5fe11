/*
 * Stand-in for the ksoap2 library, written for this project (ksoap2 is not served by the registries here).
 * A SOAP 1.1 envelope: it writes the request XML from bodyOut (the method element in its namespace, each
 * property a child element with escaped text) and reads the reply with the JDK's DOM parser. The reply's
 * value is the text of the first child of the method's response element; a SOAP Fault becomes an
 * IOException carrying its faultstring.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public Object bodyOut;

	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The value of the last reply read, as a String. */
	public Object getResponse() {
		return response;
	}

	/** The request as UTF-8 XML bytes. */
	public byte[] createRequest() {
		SoapObject rpc = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		xml.append("<n0:").append(rpc.name).append(" xmlns:n0=\"").append(escape(rpc.namespace)).append("\">");
		for (int i = 0; i < rpc.propertyNames.size(); i++) {
			String name = rpc.propertyNames.get(i);
			Object value = rpc.propertyValues.get(i);
			xml.append('<').append(name).append('>');
			xml.append(escape(value == null ? "" : value.toString()));
			xml.append("</").append(name).append('>');
		}
		xml.append("</n0:").append(rpc.name).append('>');
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads a reply. Its value is then given by getResponse(); a Fault throws an IOException with the
	 * faultstring, and a reply that is not a SOAP envelope throws an XmlPullParserException.
	 */
	public void parseResponse(byte[] reply) throws IOException, XmlPullParserException {
		response = null;
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			doc = builder.parse(new ByteArrayInputStream(reply));
		} catch (SAXException e) {
			throw new XmlPullParserException("Bad SOAP reply: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element envelope = doc.getDocumentElement();
		Element body = firstChild(envelope);
		if (!isEnv(envelope, "Envelope") || body == null || !isEnv(body, "Body")) {
			throw new XmlPullParserException("Not a SOAP envelope: " + envelope.getTagName());
		}
		Element result = firstChild(body);
		if (result == null) {
			throw new XmlPullParserException("Empty SOAP Body");
		}
		if (isEnv(result, "Fault")) {
			Element faultString = firstChild(result, "faultstring");
			throw new IOException(faultString == null ? "SOAP Fault" : faultString.getTextContent());
		}
		Element value = firstChild(result);
		response = value == null ? result.getTextContent() : value.getTextContent();
	}

	private static boolean isEnv(Element e, String localName) {
		return ENV.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
	}

	private static Element firstChild(Element parent) {
		return firstChild(parent, null);
	}

	// first child element, or the first with that local name when localName is not null
	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
