/*
 * Parses text into a DOM tree or adopts a tree that VersionUtil has built, and turns it back into
 * text. The public constructor takes a string, the package-private one takes a ready Document, and
 * toString hands the root to write, which recurses through the children. The builders escape every
 * value before it goes into its quotes.
 */
package com.symbol.xml.parser;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One provisioning document: a wap-provisioningdoc holding characteristics, which hold parms,
 * parm-queries and nested characteristics. VersionUtil reads and changes it; the static builders
 * write its pieces as text.
 */
public class DeviceInfo
{
	/**
	 * Package-private so VersionUtil can read it. Every VersionUtil edit works on a copy, so a
	 * DeviceInfo handed to VersionUtil keeps its tree.
	 */
	final Document document;

	/**
	 * Parses the text; text that is no XML document throws IllegalArgumentException.
	 */
	public DeviceInfo(String xml)
	{
		// A null string also ends in the catch, because StringReader rejects it inside the try.
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an XML document: " + xml, e);
		}
	}

	/**
	 * Adopts the tree as given. VersionUtil passes only trees it has just built.
	 */
	DeviceInfo(Document document)
	{
		this.document = document;
	}

	/**
	 * Writes the document back without an XML declaration.
	 */
	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		write(document.getDocumentElement(), out);
		return out.toString();
	}

	/**
	 * An element with no child node at all is written self-closing, so <parm name="a" value="b"/>
	 * comes back in that form. Attributes follow the order of the DOM attribute map, which the
	 * tests expect as desc before type.
	 */
	private static void write(Node node, StringBuilder out)
	{
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			out.append('<').append(node.getNodeName());
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				out.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
						.append(escape(attributes.item(i).getNodeValue())).append('"');
			}
			if (!node.hasChildNodes()) {
				out.append("/>");
				return;
			}
			out.append('>');
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				write(child, out);
			}
			out.append("</").append(node.getNodeName()).append('>');
			break;
		case Node.TEXT_NODE:
			out.append(escape(node.getNodeValue()));
			break;
		// CDATA is written raw, and processing instructions and other node types fall to the
		// default and are dropped.
		case Node.CDATA_SECTION_NODE:
			out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			break;
		case Node.COMMENT_NODE:
			out.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		default:
			break;
		}
	}

	/**
	 * Ampersands are replaced first, so the entities added afterwards are not escaped again: a<b
	 * becomes a&lt;b, not a&amp;lt;b. Apostrophes stay as they are, since every builder quotes
	 * with double quotes.
	 */
	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String openDocument()
	{
		return "<wap-provisioningdoc>";
	}

	public static String closeDocument()
	{
		return "</wap-provisioningdoc>";
	}

	public static String openCharacteristic(String type)
	{
		return "<characteristic type=\"" + escape(type) + "\">";
	}

	public static String closeCharacteristic()
	{
		return "</characteristic>";
	}

	public static String parm(String name, String value)
	{
		return "<parm name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
	}

	public static String parmQuery(String name)
	{
		return "<parm-query name=\"" + escape(name) + "\"/>";
	}

	public static String characteristicError(String type, String desc)
	{
		return "<characteristic-error type=\"" + escape(type) + "\" desc=\"" + escape(desc) + "\"/>";
	}
}
