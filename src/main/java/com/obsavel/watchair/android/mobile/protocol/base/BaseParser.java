/*
 * Holds an XML string and offers helpers that read elements and text from an already parsed DOM
 * tree. The helpers take their Element or Node as an argument and never parse _xml themselves.
 */
package com.obsavel.watchair.android.mobile.protocol.base;

import com.obsavel.watchair.android.mobile.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseParser {
	final static String TAG = "BaseParser";
	private boolean DEBUG = false;
	
	private String _xml = null;
	
	public BaseParser(String xml){
		set_xml(xml);
	}

	public String get_xml() {
		return _xml;
	}

	public void set_xml(String xml) {
		this._xml = xml;
	}
	
	/**
	 * 해당되는 엘리먼트를 반환한다.
	 * @param root
	 * @param name
	 * @return
	 */
	public Element get_element(Element root, String name){
		// A null root yields null instead of throwing.
		if(root == null){
			return null;
		}
		
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so a nested match counts too.
		NodeList nl = root.getElementsByTagName(name);
		
		if(nl == null){
			return null;
		}
		
		for(int i = 0 ; i < nl.getLength(); i++){
			if( nl.item(i).getNodeType() == Node.ELEMENT_NODE ){
				return (Element)nl.item(0);
			}
		}
		if(DEBUG)Utils.LOGI(TAG, "Not Found ELEMENT["+name+"]Child["+nl.getLength()+"]");
		return null;
	}
	
	/**
	 * 해당되는 엘리먼트의 값을 반환한다.
	 * @param root
	 * @param name
	 * @return
	 */
	public String get_element_value(Element root, String name){
		// A null root or no matching text gives null, so callers must check before use.
		if(root == null){
			return null;
		}
		NodeList nl = root.getElementsByTagName(name);
		
		if(nl == null){
			return null;
		}
		
		// Matches with no child are skipped. For example, with <a/><a>x</a> the result is "x".
		for(int i = 0 ; i < nl.getLength(); i++){
			if( nl.item(i).getNodeType() == Node.ELEMENT_NODE ){
				Element nameElement = (Element)nl.item(i); 
				if(nameElement != null && nameElement.getFirstChild() != null){
					// Gives the first child's value. If that child is an element rather than text,
					// DOM reports null.
					return nameElement.getFirstChild().getNodeValue();
				}
			}
		}
		if(DEBUG)Utils.LOGI(TAG, "Not Found ELEMENT Value["+name+"]Child["+nl.getLength()+"]");
		return null;
	}
	
	public String get_node_value(Node node, String name){
		String value = null;
		
		// The cast requires an Element. A null node fails with NullPointerException on the next
		// line.
		Element root_el = (Element)node;
		NodeList named_nl = root_el.getElementsByTagName(name);
		
		// Only the first match is checked, unlike get_element_value. An empty first match returns
		// null even if a later one has text.
		Element named_element = (Element)named_nl.item(0);
		if(named_element != null){
			named_nl = named_element.getChildNodes();
			
			if(named_nl != null && named_nl.item(0) != null) value = named_nl.item(0).getNodeValue();
		}
		
		return value;
	}
	
	
}
