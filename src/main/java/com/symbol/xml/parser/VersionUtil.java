/*
 * Lookups copy every element below the root into a list in document order and take the first
 * match. Edits never touch the argument: they rebuild the tree under a fresh root with copy,
 * change that copy, often swapping an element through retag, and wrap it in a new DeviceInfo. Some
 * methods return the text of that new document instead.
 */
package com.symbol.xml.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads and changes provisioning documents. Every method leaves its argument as it was and
 * returns a new result. A characteristic of a type is the first element of that type in document
 * order, be it a characteristic, a characteristic-query or a characteristic-error.
 */
public class VersionUtil
{
	private static final String VERSION = "1.0";

	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so hasAttribute is checked
	 * first in order to return null.
	 */
	public static String getCspVersion(DeviceInfo doc, String type)
	{
		Element characteristic = find(doc.document, type);
		if (characteristic == null || !characteristic.hasAttribute("version")) {
			return null;
		}
		return characteristic.getAttribute("version");
	}

	/**
	 * An absent type gives back an unchanged copy.
	 */
	public static DeviceInfo setVersion(DeviceInfo doc, String type, String version)
	{
		Document copy = copy(doc.document);
		Element characteristic = find(copy, type);
		if (characteristic != null) {
			characteristic.setAttribute("version", version);
		}
		return new DeviceInfo(copy);
	}

	/**
	 * A characteristic-query of the type counts at any depth.
	 */
	public static boolean isQuery(DeviceInfo doc, String type)
	{
		return Arrays.asList(getCharacteristicQueryNames(doc)).contains(type);
	}

	/**
	 * Takes the first parm of that name anywhere, nested characteristics included. Parm-queries
	 * are skipped.
	 */
	public static String getParmValue(DeviceInfo doc, String name)
	{
		Element parm = findParm(doc.document.getDocumentElement(), name, "parm");
		return parm == null ? null : parm.getAttribute("value");
	}

	public static String getParmValue(DeviceInfo doc, String type, String name)
	{
		// Searches only inside the first element of the type. An absent type or an absent parm
		// gives null.
		Element characteristic = find(doc.document, type);
		Element parm = characteristic == null ? null : findParm(characteristic, name, "parm");
		return parm == null ? null : parm.getAttribute("value");
	}

	public static String[] getParmNames(DeviceInfo doc, String type)
	{
		// Only direct children of the type count, parms and parm-queries together in document
		// order. An absent type gives an empty array.
		return childAttributes(find(doc.document, type), "name", "parm", "parm-query");
	}

	public static String[] getParmQueryNames(DeviceInfo doc, String type)
	{
		return childAttributes(find(doc.document, type), "name", "parm-query");
	}

	public static String[] getCharacteristicNames(DeviceInfo doc)
	{
		// Counts top-level elements only, while getCharacteristicQueryNames looks at every depth.
		return childAttributes(doc.document.getDocumentElement(), "type", "characteristic", "characteristic-query");
	}

	public static String[] getCharacteristicQueryNames(DeviceInfo doc)
	{
		List<String> types = new ArrayList<>();
		for (Element e : descendants(doc.document.getDocumentElement())) {
			if (e.getTagName().equals("characteristic-query")) {
				types.add(e.getAttribute("type"));
			}
		}
		return types.toArray(new String[0]);
	}

	/**
	 * Each child characteristic or characteristic-query of the type, as a document of its own.
	 */
	public static DeviceInfo[] getCharacteristics(DeviceInfo doc, String type)
	{
		List<DeviceInfo> result = new ArrayList<>();
		Element characteristic = find(doc.document, type);
		if (characteristic != null) {
			// Only direct children count. Each becomes a new wap-provisioningdoc around a deep
			// copy, and an absent type gives an empty array.
			for (Element child : children(characteristic)) {
				if (child.getTagName().equals("characteristic") || child.getTagName().equals("characteristic-query")) {
					result.add(documentOf(child));
				}
			}
		}
		return result.toArray(new DeviceInfo[0]);
	}

	/**
	 * Null when the type is absent; else [0] the document without it and [1] it alone.
	 */
	public static DeviceInfo[] findCharacteristic(DeviceInfo doc, String type)
	{
		Document without = copy(doc.document);
		Element characteristic = find(without, type);
		if (characteristic == null) {
			return null;
		}
		// documentOf imports a deep copy, so detaching the element from the working copy next
		// leaves this result whole.
		DeviceInfo alone = documentOf(characteristic);
		characteristic.getParentNode().removeChild(characteristic);
		return new DeviceInfo[] { new DeviceInfo(without), alone };
	}

	/**
	 * The type replaced by the top-level content of the replacement document.
	 */
	public static DeviceInfo replaceCharacteristic(DeviceInfo doc, String type, DeviceInfo replacement)
	{
		Document copy = copy(doc.document);
		Element characteristic = find(copy, type);
		if (characteristic != null) {
			// The replacement's top-level nodes are inserted before the old element one by one,
			// keeping their order. Replacing X in <A/><X/> with a document holding <B/><C/> yields
			// <A/><B/><C/>. Whitespace text nodes of the replacement come along too.
			for (Node n = replacement.document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				characteristic.getParentNode().insertBefore(copy.importNode(n, true), characteristic);
			}
			characteristic.getParentNode().removeChild(characteristic);
		}
		return new DeviceInfo(copy);
	}

	public static DeviceInfo mergeCharacteristic(DeviceInfo doc, String type, String xml)
	{
		// Text that is not XML throws IllegalArgumentException from the DeviceInfo constructor.
		return replaceCharacteristic(doc, type, new DeviceInfo(xml));
	}

	/**
	 * The type becomes a characteristic-error carrying desc, its content kept. An absent type is
	 * added at the top as an empty characteristic-error.
	 */
	public static DeviceInfo addCharacteristicError(DeviceInfo doc, String type, String desc)
	{
		Document copy = copy(doc.document);
		Element characteristic = find(copy, type);
		Element error;
		// The new error element is appended as the last child of the root.
		if (characteristic == null) {
			error = copy.createElement("characteristic-error");
			error.setAttribute("type", type);
			copy.getDocumentElement().appendChild(error);
		} else {
			// retag keeps every attribute, version included, and every child.
			error = retag(characteristic, "characteristic-error");
		}
		error.setAttribute("desc", desc);
		return new DeviceInfo(copy);
	}

	/**
	 * The parm or parm-query name inside the type becomes a parm-error carrying value and desc;
	 * when there is none, a parm-error is added to the type.
	 */
	public static String addParmError(DeviceInfo doc, String type, String name, String value, String desc)
	{
		Document copy = copy(doc.document);
		Element characteristic = find(copy, type);
		// With no element of the type, the whole document becomes the scope. A parm anywhere may
		// then be marked, and a new parm-error lands directly under the root.
		Element scope = characteristic == null ? copy.getDocumentElement() : characteristic;
		Element parm = findParm(scope, name, "parm", "parm-query");
		Element error;
		if (parm == null) {
			error = copy.createElement("parm-error");
			error.setAttribute("name", name);
			scope.appendChild(error);
		} else {
			error = retag(parm, "parm-error");
		}
		// A null value leaves any value the retagged parm already had.
		if (value != null) {
			error.setAttribute("value", value);
		}
		error.setAttribute("desc", desc);
		return new DeviceInfo(copy).toString();
	}

	public static String addParmQueryError(DeviceInfo doc, String name, String desc)
	{
		return markParm(doc, name, desc, "parm-query");
	}

	public static String markParmError(DeviceInfo doc, String name, String desc)
	{
		// findParm tests each element against every tag, so the first matching element in document
		// order wins, whatever its tag.
		return markParm(doc, name, desc, "parm-query", "parm");
	}

	private static String markParm(DeviceInfo doc, String name, String desc, String... tags)
	{
		Document copy = copy(doc.document);
		Element parm = findParm(copy.getDocumentElement(), name, tags);
		// With no match, the text of an unchanged copy is returned.
		if (parm != null) {
			retag(parm, "parm-error").setAttribute("desc", desc);
		}
		return new DeviceInfo(copy).toString();
	}

	public static String setParmValues(DeviceInfo doc, String[] names, String[] values)
	{
		return withParmValues(doc, names, values).toString();
	}

	/**
	 * Each parm-query (else parm) names[i] becomes a parm with value values[i]; a null value
	 * leaves it as it was.
	 */
	public static DeviceInfo withParmValues(DeviceInfo doc, String[] names, String[] values)
	{
		Document copy = copy(doc.document);
		// The loop stops at the shorter array, and a parm-query of the name is preferred over a
		// parm anywhere. Each filled parm-query becomes a parm, so a name given twice fills two
		// parm-queries in turn. For example, names {A, A} with values {1, 2} on two <parm-query
		// name="A"/> give values 1 and then 2.
		for (int i = 0; i < names.length && i < values.length; i++) {
			Element parm = findParm(copy.getDocumentElement(), names[i], "parm-query");
			if (parm == null) {
				parm = findParm(copy.getDocumentElement(), names[i], "parm");
			}
			if (parm != null && values[i] != null) {
				retag(parm, "parm").setAttribute("value", values[i]);
			}
		}
		return new DeviceInfo(copy);
	}

	/**
	 * The Base64-decoded text, or null when the text is not Base64.
	 */
	public static String decodeXml(String text)
	{
		if (text == null) {
			return null;
		}
		try {
			// Whitespace is stripped first, so line-wrapped Base64 still decodes. Malformed input
			// makes the decoder throw IllegalArgumentException, which becomes null.
			return new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static String readFile(String path)
	{
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeToFile(String path, DeviceInfo doc)
	{
		try {
			// Creates or overwrites the file. An IOException is rethrown unchecked.
			Files.write(Paths.get(path), doc.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static DeviceInfo readFromFile(String path)
	{
		String text = readFile(path);
		// Only an unreadable file gives null. Readable text that is not XML still throws
		// IllegalArgumentException.
		return text == null ? null : new DeviceInfo(text);
	}

	/**
	 * One document holding the content of each, in order.
	 */
	public static DeviceInfo mergeResults(DeviceInfo[] results)
	{
		Document merged = newDocument();
		for (DeviceInfo result : results) {
			// Only the children of each root are taken, so the roots' own attributes drop. An
			// empty array gives an empty wap-provisioningdoc.
			for (Node n = result.document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				merged.getDocumentElement().appendChild(merged.importNode(n, true));
			}
		}
		return new DeviceInfo(merged);
	}

	private static Document newDocument()
	{
		try {
			// Each call builds a fresh factory and builder.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement("wap-provisioningdoc"));
			return document;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document copy(Document document)
	{
		Document copy = newDocument();
		// The empty root is swapped for an imported deep copy of the source root, so the copy
		// keeps that root's own tag and attributes.
		copy.replaceChild(copy.importNode(document.getDocumentElement(), true), copy.getDocumentElement());
		return copy;
	}

	private static DeviceInfo documentOf(Element element)
	{
		Document document = newDocument();
		document.getDocumentElement().appendChild(document.importNode(element, true));
		return new DeviceInfo(document);
	}

	private static Element find(Document document, String type)
	{
		for (Element e : descendants(document.getDocumentElement())) {
			// The root itself is never matched, so a found element always has a parent. The prefix
			// test takes characteristic, characteristic-query and characteristic-error alike.
			if (e.getTagName().startsWith("characteristic") && e.getAttribute("type").equals(type)) {
				return e;
			}
		}
		return null;
	}

	private static Element findParm(Element scope, String name, String... tags)
	{
		for (Element e : descendants(scope)) {
			for (String tag : tags) {
				if (e.getTagName().equals(tag) && e.getAttribute("name").equals(name)) {
					return e;
				}
			}
		}
		return null;
	}

	private static String[] childAttributes(Element parent, String attribute, String... tags)
	{
		List<String> values = new ArrayList<>();
		// A null parent, from an absent type, gives an empty array.
		if (parent != null) {
			for (Element child : children(parent)) {
				for (String tag : tags) {
					if (child.getTagName().equals(tag)) {
						values.add(child.getAttribute(attribute));
					}
				}
			}
		}
		return values.toArray(new String[0]);
	}

	private static List<Element> children(Element parent)
	{
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Element> descendants(Element root)
	{
		List<Element> result = new ArrayList<>();
		// getElementsByTagName returns a live list in document order that leaves out the root.
		// Copying it keeps later tree changes from shifting the results.
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			result.add((Element) all.item(i));
		}
		return result;
	}

	/**
	 * Puts an element of the new tag, with the same attributes and content, in its place.
	 */
	private static Element retag(Element element, String tag)
	{
		Element renamed = element.getOwnerDocument().createElement(tag);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			renamed.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		// appendChild moves each child out of the old element, so the loop ends once the old
		// element is empty.
		while (element.getFirstChild() != null) {
			renamed.appendChild(element.getFirstChild());
		}
		// This needs a parent, and every element returned by find or findParm has one.
		element.getParentNode().replaceChild(renamed, element);
		return renamed;
	}
}
