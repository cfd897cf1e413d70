/*
 * Builds a tree from a DOM element that parser.document classifies as a characteristic, then
 * writes that tree back out as XML text in three ways. The constructor reads the element's flags,
 * text and description through parser.document. It then recursively wraps each child node as an
 * Attribute or a nested Characteristic, giving each one a position so parameters and
 * characteristics can later be written in their original interleaved order. render swaps in a
 * supplied document for characteristics of a given type, toXml puts a device list in as the
 * description of that type, and renderMatch hands parameter output to Attribute.renderMatch.
 */
package com.symbol.xml;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Characteristic
{
	/**
	 * Nested Characteristic objects. This stays null when the constructor returns early for a
	 * non-characteristic node; size() and the rendering methods then throw internally and return
	 * null.
	 */
	private ArrayList children;
	/**
	 * Attribute objects for the element's parameter children. They are kept apart from children
	 * but draw from the same index sequence.
	 */
	private ArrayList parms;
	/**
	 * Element type from parser.document.getType, compared with the type argument of render and
	 * toXml to choose the substitution branch.
	 */
	private String type;

	/**
	 * Value of the desc attribute. It is read only when the element is bracketed or described, and
	 * otherwise stays empty.
	 */
	private String description;
	final XmlParser parser;
	/**
	 * These three flags, together with endTag, decide which opening and closing tag form each
	 * rendering method writes.
	 */
	private boolean bracketed;
	private boolean described;
	private boolean empty;
	/**
	 * Position of this node among its parent's parameters and characteristics combined, assigned
	 * by the parent's addChild.
	 */
	private int index;
	private String text;
	private String fallbackText;
	/**
	 * True when the serialised source element closes itself, as in <characteristic .../>.
	 */
	private boolean endTag;
	private int depth;
	
	/**
	 * Every field gets a default first, so an early return or a thrown exception leaves
	 * description and text empty rather than unset.
	 */
	public Characteristic(XmlParser parent, Node Characteristic)
	{
		parser = parent;
		description = "";
		fallbackText = "";
		endTag = false;
		text = "";
		index = 0;
		depth = 0;

		try
		{
			// Non-characteristic nodes stop here, before the children and parms lists are created.
			if(parser.document.isCharacteristic(Characteristic) == true)
				type = parser.document.getType(Characteristic);
			else
				return;
			
			bracketed = parser.document.isBracketed(Characteristic);
			described = parser.document.isDescribed(Characteristic);
			// If either flag is set but the desc attribute is absent, getNamedItem gives null, and
			// the exception handler ends construction before any children are read.
			if(bracketed == true || described == true)
				description = Characteristic.getAttributes().getNamedItem("desc").getNodeValue();

			empty = parser.document.isEmpty(Characteristic);
			fallbackText = parser.document.getFallbackText(Characteristic);
			text = parser.document.getText(Characteristic);

			// The character just before the first '>' of the serialised node sets endTag. For
			// <characteristic type="a"/> that character is '/', so endTag is true; for
			// <characteristic type="a"> it is '"', so endTag is false.
			String sNodeString = XmlDocument.nodeToString(Characteristic);
			if(XmlParser.debug)    Log.d("XmlParser", "CharacteristicObject: nodeString: " + sNodeString);
			if(sNodeString.charAt(sNodeString.indexOf(">") - 1)  == '/')	// Tag closes itself: <Characteristic .../>
				endTag = true;
			else
				endTag = false;
			
			if(XmlParser.debug)    Log.d("XmlParser", "CharacteristicObject: endTag: " + endTag);
			children = new ArrayList();
			parms = new ArrayList();

			// Walks the direct children in document order. Nodes that are neither parameters nor
			// characteristics are skipped and use no index, because indices come from size().
			Node node = parser.document.getFirstChild(Characteristic);
			
			while(node != null)
			{
				if(parser.document.isParm(node) == true)			addAttribute(new Attribute(parent, node));
				else if(parser.document.isCharacteristic(node) == true)		addChild(new Characteristic(parent, node));

				node = parser.document.getNextSibling(node);
			}
		} 
		catch (Exception ex)
		{
			if(XmlParser.debug)    Log.d("XmlParser", "CharacteristicObject: Exception: " + ex);
			ex.getMessage();
		}
	}
	
	/**
	 * Rebuilds this subtree as XML. A characteristic whose type equals the argument is instead
	 * replaced by the given document's text with its documentOpen and documentClose wrappers
	 * removed, and its own parameters and children are not written.
	 */
	public String render(String type, XmlDocument xml)
	{
		String result = null;

		try
		{
			StringBuilder builder = new StringBuilder();

			// Branches are tried in order. The last !described branch catches the remaining
			// non-matching cases, including bracketed-and-empty nodes, and writes a plain or
			// text-carrying open tag.
			if((bracketed == true) && (empty == false) && (described == false) && (!this.type.equals(type)))
			{
				builder.append(XmlDocument.bracketOpen(this.type, text, description));
			}
			else if((empty == true) && (bracketed == false) && (described == false) && (!this.type.equals(type)) && (endTag == true))
			{
				if(fallbackText == null)
					builder.append(XmlDocument.selfClosingTag(this.type));
				else
					builder.append(XmlDocument.selfClosingFallbackTag(this.type, fallbackText));
				// A self-closing empty element has no body or close tag, so it returns here
				// without visiting parameters or children.
				return builder.toString();
			}
			else if((empty == true) && (bracketed == false) && (described == false) && (!this.type.equals(type)) && (endTag == false))
			{
				if(fallbackText == null)
					builder.append(XmlDocument.emptyOpenTag(this.type));
				else
					builder.append(XmlDocument.emptyFallbackOpenTag(this.type, fallbackText));
			}
			else if((empty == false) && (bracketed == false) && (described == true) && (!this.type.equals(type)))
			{
				if(endTag == true) builder.append(XmlDocument.describedSelfClosingTag(this.type, description));
				else builder.append(XmlDocument.describedOpenTag(this.type, description));
			}
			else if((!this.type.equals(type)) && (described != true))
			{
				if(text == null)
					builder.append(XmlDocument.openTag(this.type));
				else
					builder.append(XmlDocument.openTextTag(this.type, text));
			}
			else if(this.type.equals(type) == true)
			{
				return builder.append(xml.toString().replace(XmlDocument.documentOpen(), "").replace(XmlDocument.documentClose(), "")).toString();	// Return constructed xml
			}
			
			// addAttribute and addChild gave out indices 0..size-1 in source order. Looking each
			// index up first in parms and then in children restores the interleaving; for example
			// parm, characteristic, parm gives indices 0, 1, 2.
			int size = size();

			// The loop variable hides the index field; each parameter and child is matched on its
			// own index field.
			for(int index = 0; index < size; index++)
			{
				boolean isParm = false;

				for(int i = 0; i < parms.size(); i++)
				{
					if(((Attribute)parms.get(i)).index == index)
					{
						isParm = true;

						// Plain parameters use toXml and bracketed ones use toBracketedXml. The
						// rest, empty and not bracketed, use toEmptyXml.
						if(((Attribute)parms.get(i)).isEmpty() != true && ((Attribute)parms.get(i)).isBracketed() != true)
							builder.append(((Attribute)parms.get(i)).toXml());
						else if(((Attribute)parms.get(i)).isBracketed() == true)
							builder.append(((Attribute)parms.get(i)).toBracketedXml());
						else
							builder.append(((Attribute)parms.get(i)).toEmptyXml());
						break;
					}
				}
				
				if(isParm != true)
				{
					for(int i = 0; i < children.size(); i++)
					{
						if(((Characteristic)children.get(i)).index == index)
						{
							// type and xml are passed down, so substitution happens at whatever
							// depth the matching characteristic sits.
							builder.append(((Characteristic)children.get(i)).render(type, xml));
							break;
						}
					}
				}
			}

			// Each close branch requires endTag false, so a self-closing source element never gets
			// a close tag here. A matching type also gets none, because it returned earlier.
			if((this.type.equals(type) != true) && (bracketed == true) && (empty == false) && (described == false) && (endTag == false)) builder.append(XmlDocument.bracketClose());
			else if((this.type.equals(type) != true) && (empty == true) && (bracketed == false) && (endTag == false) && (described == false)) builder.append(XmlDocument.emptyCloseTag());
			else if((this.type.equals(type) != true) && (described != true) && (endTag == false)) builder.append(XmlDocument.closeTag());
			else if((this.type.equals(type) != true) && (empty == false) && (bracketed == false) && (described == true) && (endTag == false)) builder.append(XmlDocument.describedCloseTag());
			
			return builder.toString();
		} catch (Exception ex)
		{
		}

		// Reached only after an exception, so the caller gets null.
		return result;
	}
	
	/**
	 * Writes the subtree for a device list. A characteristic whose type equals the argument keeps
	 * its own children but takes devList as its description: a bracketed open tag when non-empty,
	 * a described tag when empty. Other nodes are written as in render.
	 */
	public String toXml(String type, String devList)
	{
		// Records that the fallback open tag was written, so a self-closing source element that
		// still got that open tag receives a matching close tag.
		boolean bFormCharOpen = false;
		String result = null;

		try
		{
			StringBuilder builder = new StringBuilder();

			// The type match is tested before the node's own bracketed and described flags, so
			// devList takes the place of any desc value.
			if((this.type.equals(type)) && (empty == false))
			{
				builder.append(XmlDocument.bracketOpen(this.type, text, devList));
			}
			else if((bracketed == true) && (empty == false) && (described == false))
			{
				builder.append(XmlDocument.bracketOpen(this.type, text, description));
			}
			else if((this.type.equals(type)) && (empty == true))
			{
				if(endTag == true) builder.append(XmlDocument.describedSelfClosingTag(this.type, devList));
				else builder.append(XmlDocument.describedOpenTag(this.type, devList));
			}
			else if((bracketed == false) && (empty == false) && (described == true))
			{
				if(endTag == true) builder.append(XmlDocument.describedSelfClosingTag(this.type, description));
				else builder.append(XmlDocument.describedOpenTag(this.type, description));
			}
			else if((empty == true) && (bracketed == false) && (described == false) && (endTag == true))
			{
				if(fallbackText == null)
					builder.append(XmlDocument.selfClosingTag(this.type));
				else
					builder.append(XmlDocument.selfClosingFallbackTag(this.type, fallbackText));
				return builder.toString();
			}
			else if((empty == true) && (bracketed == false) && (described == false) && (endTag == false))
			{
				if(fallbackText == null)
					builder.append(XmlDocument.emptyOpenTag(this.type));
				else
					builder.append(XmlDocument.emptyFallbackOpenTag(this.type, fallbackText));
			}
			else
			{
				bFormCharOpen = true;
				if(text == null)
					builder.append(XmlDocument.openTag(this.type));
				else
					builder.append(XmlDocument.openTextTag(this.type, text));
				if(XmlParser.debug)    Log.d("XmlParser", "ToXML: bFormCharOpen=" + bFormCharOpen);
			}

			int size = size();

			for(int index = 0; index < size; index++)
			{
				boolean isParm = false;

				for(int i = 0; i < parms.size(); i++)
				{
					if(((Attribute)parms.get(i)).index == index)
					{
						isParm = true;

						if(((Attribute)parms.get(i)).isEmpty() != true && ((Attribute)parms.get(i)).isBracketed() != true)
							builder.append(((Attribute)parms.get(i)).toXml());
						else if(((Attribute)parms.get(i)).isBracketed() == true)
							builder.append(((Attribute)parms.get(i)).toBracketedXml());
						else
							builder.append(((Attribute)parms.get(i)).toEmptyXml());
						break;
					}
				}

				if(isParm != true)
				{
					for(int i = 0; i < children.size(); i++)
					{
						if(((Characteristic)children.get(i)).index == index)
						{
							builder.append(((Characteristic)children.get(i)).toXml(type, devList));
							break;
						}
					}
				}
			}

			if(XmlParser.debug)    Log.d("XmlParser", "ToXML: append formCharClose: builder.toString()=" + builder.toString());
			// Worked close cases: a matching non-empty, non-described node fails the outer test
			// and gets bracketClose, as does a non-matching bracketed one. A plain node of another
			// type gets closeTag. A matching empty node with endTag false gets describedCloseTag,
			// pairing the describedOpenTag written on the way in.
			if(((!this.type.equals(type)) && (bracketed != true)) || (empty) || (described))
			{
				if(((!this.type.equals(type)) && (described != true)) || (bracketed) || (endTag))
				{
					if((empty) && (bracketed != true) && (endTag != true) && (described != true)) builder.append(XmlDocument.emptyCloseTag());
					else if(endTag != true) builder.append(XmlDocument.closeTag());
					else if(bFormCharOpen && (endTag == true))
					{
						builder.append(XmlDocument.closeTag());
						if(XmlParser.debug)    Log.d("XmlParser", "ToXML: append formCharClose: bFormCharOpen=" + bFormCharOpen);
					}
				}
				else builder.append(XmlDocument.describedCloseTag());
			}
			else builder.append(XmlDocument.bracketClose());
			
			return builder.toString();
		} catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Same traversal without type substitution. Non-empty, non-bracketed parameters are written by
	 * Attribute.renderMatch with parm, operator and value, while bracketed and empty ones are
	 * copied as in toXml.
	 */
	public String renderMatch(String parm, String operator, String value)
	{
		String result = null;

		try
		{
			StringBuilder builder = new StringBuilder();

			if((bracketed == true) && (empty == false) && (described == false))
				builder.append(XmlDocument.bracketOpen(type, text, description));
			else if((empty == false) && (bracketed == false) && (described == true))
			{
				if(endTag == true) builder.append(XmlDocument.describedSelfClosingTag(type, description));
				else builder.append(XmlDocument.describedOpenTag(type, description));
			}
			else if((empty == true) && (bracketed == false) && (described == false) && (endTag == true))
			{
				if(fallbackText == null)
					builder.append(XmlDocument.selfClosingTag(type));
				else
					builder.append(XmlDocument.selfClosingFallbackTag(type, fallbackText));
				return builder.toString();
			}
			else if((empty == true) && (bracketed == false) && (described == false) && (endTag == false))
			{
				if(fallbackText == null)
					builder.append(XmlDocument.emptyOpenTag(type));
				else
					builder.append(XmlDocument.emptyFallbackOpenTag(type, fallbackText));
			}
			else if(described != true)
			{
				if(text == null)
					builder.append(XmlDocument.openTag(type));
				else
					builder.append(XmlDocument.openTextTag(type, text));
			}

			int size = size();

			int index = 0;

			for(index = 0; index < size; index++)
			{
				boolean isParameter = false;

				for(int i = 0; i < parms.size(); i++)
				{
					if(((Attribute)parms.get(i)).index == index)
					{
						isParameter = true;

						if(((Attribute)parms.get(i)).isEmpty() != true && ((Attribute)parms.get(i)).isBracketed() != true)
							builder.append(((Attribute)parms.get(i)).renderMatch(parm, operator, value));
						else if(((Attribute)parms.get(i)).isBracketed() == true)
							builder.append(((Attribute)parms.get(i)).toBracketedXml());
						else
							builder.append(((Attribute)parms.get(i)).toEmptyXml());
						break;
					}
				}

				if(isParameter != true)
				{
					for(int i = 0; i < children.size(); i++)
					{
						if(((Characteristic)children.get(i)).index == index)
						{
							builder.append(((Characteristic)children.get(i)).renderMatch(parm, operator, value));
							break;
						}
					}
				}
			}
			
			// Close tags require endTag false, so a self-closing described node ends with its own
			// opening tag.
			if((bracketed == false) && (empty == false) && (endTag == false) && (described == false)) builder.append(XmlDocument.closeTag());
			else if((bracketed == true) && (empty == false) && (endTag == false) && (described == false)) builder.append(XmlDocument.bracketClose());
			else if((empty == true) && (bracketed == false) && (endTag == false) && (described == false)) builder.append(XmlDocument.emptyCloseTag());
			else if((empty == false) && (bracketed == false) && (described == true) && (endTag == false)) builder.append(XmlDocument.describedCloseTag());
			

			return builder.toString();
		} catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Count of parameters plus characteristics, which is also the next free index for addChild and
	 * addAttribute.
	 */
	private int size()
	{
		return (parms.size() + children.size());
	}

	public void setIndex(int newIndex)
	{
		try
		{
			index = newIndex;
		} catch (Exception ex)
		{
		}
	}

	public void addChild(Characteristic c)
	{
		try
		{
			// The index is set before adding, so the first item gets 0 and each later one the
			// count before it. Parameters and characteristics share this counter.
			c.setIndex(size());
			children.add(c);
		} catch (Exception ex)
		{
			ex.getMessage();
		}
	}

	public void addAttribute(Attribute parm)
	{
		try
		{
			parm.setIndex(size());
			parms.add(parm);
		} catch (Exception ex)
		{
			ex.getMessage();
		}
	}
	
	/**
	 * Affects only later rendering; a null text makes the fallback branches write openTag instead
	 * of openTextTag.
	 */
	public void setText(String newText)
	{
		try
		{
			text = newText;
		} catch (Exception ex)
		{
		}
	}

	public boolean isEmpty()	// Verify is this Characteristic is empty
	{
		boolean result = false;

		try
		{
			result = empty;
		} catch (Exception ex)
		{
		}

		return result;
	}
	
	public String getText()	// Return text from Characteristic
	{
		String result = null;

		try
		{
			result = text;
		} catch (Exception ex)
		{
		}

		return result;
	}
	
	/**
	 * Returns one string per direct child, each being that child's toXml output wrapped in
	 * documentOpen and documentClose. This node's own parameters are left out, and no children
	 * gives an empty array.
	 */
	public String [] renderChildren(String tType, String devList)
	{
		String [] result = null;

		try
		{
			StringBuilder xml = new StringBuilder();
			ArrayList tempArray = new ArrayList();

			for(int iIndex = 0; iIndex < children.size(); iIndex++)
			{
				xml.append(XmlDocument.documentOpen());
				xml.append(((Characteristic)children.get(iIndex)).toXml(tType, devList));
				xml.append(XmlDocument.documentClose());
				
				tempArray.add(xml.toString());
				// Cleared so each array entry holds just one child's document.
				xml.setLength(0);
			}

			result = (String[])tempArray.toArray(new String[tempArray.size()]);
		} catch (Exception ex)
		{
		}

		return result;
	}
	
	/**
	 * Collects the names of parameters whose isNamed is true, in source order. Unnamed ones are
	 * skipped, so the array can be shorter than parms.
	 */
	public String [] getParmNames()
	{
		String [] result = null;
		
		try
		{
			ArrayList tempArray = new ArrayList();
			
			for(int iIndex = 0; iIndex < parms.size(); iIndex++)
			{
				if(((Attribute)parms.get(iIndex)).isNamed() == true) tempArray.add(((Attribute)parms.get(iIndex)).name);
			}
			
			result = (String[])tempArray.toArray(new String[tempArray.size()]);
		} catch(Exception ex)
		{
		}
		
		return result;
	}

	/**
	 * Debug dump that prefixes each parameter and nested characteristic with this node's type, so
	 * prefixes build up with depth; child b of a prints "Char: Type=a; Char: Type=b".
	 */
	@Override
	public String toString()
	{
		String result = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			
			String prefix = String.format("Char: Type=%s", type);
			sb.append(String.format("%s\n\n", prefix));
			
			for(int s = 0; s < parms.size(); s++)
			{
				sb.append(String.format("%s; %s", prefix, ((Attribute)parms.get(s)).toString()));
				sb.append("\n");
				sb.append("\n");
			}
			
			for(int s = 0; s < children.size(); s++)
			{
				// No separator is added here, because a child's output already ends with the blank
				// line after its own header or last entry.
				sb.append(String.format("%s; %s", prefix, ((Characteristic)children.get(s)).toString()));
			}
			
			result = sb.toString();
		} catch (Exception ex)
		{
		}

		return result;
	}
}
