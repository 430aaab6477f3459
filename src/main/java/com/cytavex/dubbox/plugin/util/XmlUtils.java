/*
 * Converts between Java beans and dom4j XML trees by reflection over each class's declared fields,
 * reading and writing the fields through their JavaBean getter and setter. parseBean turns a bean
 * into an element, and parseXml builds a bean back from an element or from text. Both use
 * getNodeName to name each node, and primitiveClass to sort fields into plain values, maps, lists
 * and nested beans, with nested beans handled by recursion. Plain values go to child elements, or
 * to attributes for XmlAttribute fields, and instantiatePrimitive converts their text back.
 * getRoot parses text, and getChild walks a slash path.
 */
package com.cytavex.dubbox.plugin.util;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.cytavex.dubbox.plugin.anno.OutOnNull;
import com.cytavex.dubbox.plugin.anno.XmlAttribute;
import com.cytavex.dubbox.plugin.anno.XmlElementType;
import com.cytavex.dubbox.plugin.anno.XmlNode;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtils {
	
	/**
	 * Each call creates its own document, and the returned root belongs to it; a given name
	 * replaces the default root name taken from the class's simple name.
	 */
	public static Element parseBean(Object bean,String... name) throws IOException {
		if(bean==null)return null;
		
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		
		Class<?> clazz = bean.getClass();
		String nodeName = name.length > 0 ? name[0] : StringUtils.camelToSplitName(clazz.getSimpleName(), "_");
		Element root = document.addElement(nodeName);
		for(Field field : clazz.getDeclaredFields()) {
			String fieldName = field.getName();
			// Names containing $ are skipped in both directions, so only ordinary properties reach
			// the XML.
			if (fieldName.contains("$")) {
				continue;
			}
			try {
				nodeName = getNodeName(field);
				Class<?> fieldType = field.getType();
				// The two-argument PropertyDescriptor needs both a getter and a setter for the
				// field; if either is missing it throws IntrospectionException, which aborts the
				// whole conversion as an IOException.
				Method getMethod = new PropertyDescriptor(fieldName, clazz).getReadMethod();
				if(primitiveClass(fieldType)){
					String fieldValue=null;
					try{
						// A null getter result makes toString throw, and the catch leaves
						// fieldValue null, so the field is omitted unless OutOnNull turns it into
						// empty text.
						fieldValue=getMethod.invoke(bean).toString();
					}catch(Exception e){}
					if(fieldValue==null &&field.isAnnotationPresent(OutOnNull.class))fieldValue="";
					if(fieldValue!=null){
						if (field.isAnnotationPresent(XmlAttribute.class)) {
							root.addAttribute(nodeName, fieldValue);
						} else {
							root.addElement(nodeName).setText(fieldValue);
						}
					}
				}else if(Map.class.isAssignableFrom(fieldType)){
					try{
						@SuppressWarnings("unchecked")
						Map<String,Object> mapValue = (Map<String,Object>)getMethod.invoke(bean);
						if(mapValue!=null){
							// Each entry becomes an item child carrying the key in a name
							// attribute, so {a=1} under field node x gives <x><item
							// name="a">1</item></x>.
							Element mapElt=root.addElement(nodeName);
							for(Map.Entry<String, Object> entry: mapValue.entrySet()){
								Element item=mapElt.addElement("item");
								item.addAttribute("name", entry.getKey());
								// A null map value leaves its item without text.
								if(entry.getValue()!=null)item.setText(entry.getValue().toString());
							}
						}
						mapValue=null;
					}catch(Exception e){}
				}else if(List.class.isAssignableFrom(fieldType)){
					try{
						@SuppressWarnings("rawtypes")
						List lstValue = (List)getMethod.invoke(bean);
						if(lstValue!=null){
							Element listElt=root.addElement(nodeName);
							for(Object entry: lstValue){
								// Each list entry becomes a child of the element named after the
								// field, itself named after the entry's own class; a plain value
								// such as a String is that child's text.
								if(primitiveClass(entry.getClass()))
									listElt.addElement(StringUtils.camelToSplitName(entry.getClass().getSimpleName(), "_")).setText(entry.toString());
								else
									listElt.add(parseBean(entry));
							}
						}
						lstValue=null;
					}catch(Exception e){}
				}else{
					try{
						Object pojoValue=getMethod.invoke(bean);
						if(pojoValue!=null){
							// A nested bean is rendered under the field's node name rather than
							// its class name; failures inside it are printed, not thrown.
							root.add(parseBean(pojoValue,nodeName));
						}else if(field.isAnnotationPresent(OutOnNull.class)){
							root.addElement(nodeName);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} catch (IntrospectionException e) {
				throw new IOException(e);
			}
		}
		clazz=null;
		nodeName=null;
		return root;
	}
	
	/**
	 * Parses the text with getRoot and maps its root element onto a new instance of rtype.
	 */
	public static <T> T parseXml(String xml,Class<T> rtype) throws IOException{
		return parseXml(getRoot(xml),rtype);
	}
	
	public static <T> T parseXml(Element node,Class<T> rtype) throws IOException {
		T bean=null;
		try {
			// rtype needs an accessible no-argument constructor; otherwise the failure is rethrown
			// as IOException.
			bean = rtype.newInstance();
		} catch (Exception e) {
			throw new IOException(e);
		}
		for(Field field : rtype.getDeclaredFields()) {
			String fieldName = field.getName();
			if (fieldName.contains("$")) {
				continue;
			}
			try {
				String nodeName = getNodeName(field);
				Method setMethod = new PropertyDescriptor(fieldName, rtype).getWriteMethod();
				Object fieldValue = null;
				Class<?> fieldType = field.getType();
				if(primitiveClass(fieldType)){
					String nodeValue = null;
					// Attribute text is used as it is, while element text is trimmed; a missing
					// node leaves nodeValue null, so the field keeps its default.
					if (field.isAnnotationPresent(XmlAttribute.class)) {
						if(node.attribute(nodeName)!=null)
							nodeValue=node.attribute(nodeName).getText();
					} else {
						if(node.element(nodeName)!=null)
							nodeValue=node.element(nodeName).getTextTrim();
					}
					fieldValue = instantiatePrimitive(nodeValue, field.getType());
				}else if(Map.class.isAssignableFrom(fieldType)){
					try{
						Map<String,Object> map = new HashMap<String,Object>();
						Element mapElt=node.element(nodeName);
						// A missing map element, or an item without a name attribute, throws
						// inside this try, and the catch leaves the whole map unset.
						for(Element child:mapElt.elements("item")){
							map.put(child.attribute("name").getText(), child.getData());
						}
						fieldValue = map;
					}catch(Exception e){}
				}else if(List.class.isAssignableFrom(fieldType)){
					try{
						List<Object> list = new ArrayList<Object>();
						// Without XmlElementType on the field, getAnnotation returns null, the
						// exception is swallowed and the list stays unset; every child element,
						// whatever its tag, is parsed as childType.
						Class<?> childType = field.getAnnotation(XmlElementType.class).type();
						Element parentElt = node.element(nodeName);
						for(Element child:parentElt.elements()){
							list.add(parseXml(child,childType));
						}
						fieldValue = list;
					}catch(Exception e){}
				}else{
					// fall back to the element named after the field's type
					Element child = node.element(nodeName);
					if(child==null){
						nodeName = StringUtils.camelToSplitName(fieldType.getSimpleName(), "_");
						child = node.element(nodeName);
					}
					if(child!=null)
						fieldValue=parseXml(child,fieldType);
				}
				// Only non-null values are set, so absent nodes keep whatever the no-argument
				// constructor assigned.
				if(fieldValue!=null){
					try{
						setMethod.invoke(bean, fieldValue);	
					}catch(Exception e){
						throw new IOException(e);
					}
				}
			} catch (IntrospectionException e) {
				throw new IOException(e);
			}
		}
		return bean;
	}
	
	public static Element getRoot(String xml) throws IOException{
		Document document = null;
		try {
			SAXReader reader = new SAXReader();
			// External general and parameter entities and external DTD loading are switched off,
			// so the reader resolves only what the string itself contains.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(new StringReader(xml));
		    return document.getRootElement();
		}catch (DocumentException e) {
			throw new IOException(e);
		}catch (SAXException e) {
			throw new IOException(e);
		}finally{
			document=null;
		}
	}

	
	/**
	 * Walks a slash-separated path below the parent; a leading parent tag is skipped.
	 * Returns null if any step is missing.
	 */
	public static Element getChild(Element parent,String xpath){
		String tag = parent.getName();
		// For a parent named order and the path /order/item/id, the leading slash and the order/
		// prefix are removed, leaving item/id; the loop then finds order's item child and that
		// element's id child. An empty path throws here, since charAt(0) needs one character.
		if(xpath.charAt(0) == '/')xpath = xpath.substring(1);
		if(xpath.startsWith(tag+'/'))xpath=xpath.substring(tag.length()+1);
		Element child = parent;
		for(String name : xpath.split("\\/")){
			child = child.element(name);
			if(child==null)break;
		}
		return child;
	}
	
	static class Bean {
		private List<String> names;
		public Bean(List<String> names){
			this.names = names;
		}
		public List<String> getNames() {
			return names;
		}
	}
	
	/**
	 * A non-empty name from XmlAttribute or XmlNode wins; otherwise the field name is split at
	 * camel-case humps with underscores.
	 */
	private final static String getNodeName(Field field){
		String nodeName = "";
		if (field.isAnnotationPresent(XmlAttribute.class)) {
			nodeName = field.getAnnotation(XmlAttribute.class).name();
		}else if (field.isAnnotationPresent(XmlNode.class)) {
			nodeName = field.getAnnotation(XmlNode.class).name();
		}
		
		if (nodeName.equals(""))
			nodeName = StringUtils.camelToSplitName(field.getName(), "_");
		
		// The name _abstract becomes abstract, a node name no Java field can carry because
		// abstract is a keyword.
		if (nodeName.equals("_abstract"))
			nodeName = "abstract";
		
		return nodeName;
	}
	
	/**
	 * Plain values are primitives, String, and any Number or Date subtype; wrappers outside
	 * Number, such as Boolean, fall through to the nested-bean branch.
	 */
	private static boolean primitiveClass(Class<?> clazz){
		return clazz.isPrimitive() || clazz == String.class || Number.class.isAssignableFrom(clazz)|| Date.class.isAssignableFrom(clazz);		
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T instantiatePrimitive(String value,Class<T> clazz) {
		// Primitive int, float, boolean, long and double are parsed directly, and malformed number
		// text throws NumberFormatException out of parseXml.
		if(value==null) return null;
		if (clazz == int.class)
			return (T)Integer.valueOf(value);
		else if (clazz == float.class)
			return (T)Float.valueOf(value);
		else if (clazz == boolean.class)
			return (T)Boolean.valueOf(value);
		else if (clazz == long.class)
			return (T)Long.valueOf(value);
		else if (clazz == double.class)
			return (T)Double.valueOf(value);
		else if (clazz == String.class) {
			return (T)value;
		} else {
			T obj = null;
			try {
				// Types that are not listed above are built with their static valueOf(String), a Date
				// from the toString text that parseBean writes; if that fails, the error is printed
				// and null is returned.
				if (clazz == Date.class)
					obj = (T)new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value);
				else
					obj = (T)clazz.getDeclaredMethod("valueOf", String.class).invoke(null, value);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
			return obj;
		}
	}
	
	
}
