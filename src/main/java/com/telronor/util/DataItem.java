/*
 * Wraps an XML DOM element as a tree of DataItem nodes that is built all at once. The constructor
 * recursively wraps every element child, so the whole subtree exists as soon as the root is
 * constructed. Attribute accessors read from the wrapped element and either parse the value as a
 * number or resolve it as a resource name through ResourceUtil. Lookup, indexing and iteration
 * cover direct children only.
 */
package com.telronor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataItem implements Iterable<DataItem>{
	public DataItem(Element e) {
		mElement = e;
		mChildren = new ArrayList<DataItem>();
		parseChild();
	}

	/**
	 * Only element nodes become children; text and comment nodes are skipped, so child indices
	 * count elements only. Each child's constructor recurses the same way.
	 */
	void parseChild() {
		NodeList children = mElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				mChildren.add(new DataItem(child));
			}
		}
	}

	public String attr(String attr) {
		return getAttr(attr);
	}
	public int iattr(String attr) {
		return getAttrInt(attr);
	}
	public boolean battr(String attr) {
		// DOM getAttribute returns an empty string for a missing attribute, so a missing attribute
		// reads as false, as does any value other than exactly "true".
		return getAttr(attr).equals("true");
	}
	
	public String getAttr(String attr) {
		return mElement.getAttribute(attr);
	}
	/**
	 * Integer.parseInt throws NumberFormatException when the attribute is missing (empty) or not
	 * numeric.
	 */
	public int getAttrInt(String attr) {
		return Integer.parseInt(mElement.getAttribute(attr));}
	public float getAttrFloat(String attr) {
		return Float.parseFloat(mElement.getAttribute(attr));}
	public String getAttrResStr(String attr) {
		return ResourceUtil.getString(mElement.getAttribute(attr));}
	public int getAttrResDrawableId(String attr) {
		return ResourceUtil.getResDrawableId(mElement.getAttribute(attr));}

	public int numChild() {return mChildren.size();}
	public DataItem child(int idx) {return mChildren.get(idx);}
	/**
	 * Returns the first direct child in document order whose attribute matches, or null when none
	 * does.
	 */
	public DataItem findChild(String attr, String value) {
		for (DataItem i : mChildren) {
			if (i.getAttr(attr).equals(value)) return i;}
		return null;
	}
	/**
	 * Uses the same match rule as findChild but returns the position for use with child(idx), or
	 * -1 when no child matches.
	 */
	public int findChildIdx(String attr, String value) {
		for (int i = 0; i < mChildren.size(); i++) {
			DataItem at = mChildren.get(i);
			if (at.getAttr(attr).equals(value)) return i;}
		return -1;
	}
	
	public Iterator<DataItem> iterator() {return new DIIterator(mChildren);}
	/**
	 * Walks the child list by index; calling next past the end throws from List.get.
	 */
	public static class DIIterator implements Iterator<DataItem> {
		List<DataItem> data;
		int idx;
		public DIIterator(List<DataItem> d) {data = d; idx = 0;}
		public boolean hasNext() {return idx < data.size();}
		public DataItem next() {return data.get(idx++);}
		public void remove() {}
	}
	
	Element mElement;
	List<DataItem> mChildren;

}
