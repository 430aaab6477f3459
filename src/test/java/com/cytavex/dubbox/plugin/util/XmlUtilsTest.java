/*
 * Checks XmlUtils on an annotated bean. parseBean turns Order into a dom4j element, and parseXml
 * reads its XML text back into a new Order, so each field kind must survive the round trip. These
 * kinds are attribute, renamed node, int, nested bean, typed list, map, kept-on-null string and
 * Date. It also checks getChild's path walking and that a bad number fails parsing.
 */
package com.cytavex.dubbox.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cytavex.dubbox.plugin.anno.OutOnNull;
import com.cytavex.dubbox.plugin.anno.XmlAttribute;
import com.cytavex.dubbox.plugin.anno.XmlElementType;
import com.cytavex.dubbox.plugin.anno.XmlNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

public class XmlUtilsTest {

	/**
	 * A plain nested bean used both as a single child and as list entries.
	 */
	public static class Item {
		private String code;
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}

	public static class Order {
		/**
		 * Written as an attribute of the root element, not as a child.
		 */
		@XmlAttribute(name = "id") private String id;
		/**
		 * Written as element "title" instead of "name".
		 */
		@XmlNode(name = "title") private String name;
		private int count;
		private Item item;
		/**
		 * Gives the class of each list entry, which the list's erased type cannot.
		 */
		@XmlElementType(type = Item.class) private List<Item> items;
		private Map<String, Object> props;
		/**
		 * Null still yields an empty element, which reads back as "" rather than null.
		 */
		@OutOnNull private String note;
		private Date created;
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public Item getItem() { return item; }
		public void setItem(Item item) { this.item = item; }
		public List<Item> getItems() { return items; }
		public void setItems(List<Item> items) { this.items = items; }
		public Map<String, Object> getProps() { return props; }
		public void setProps(Map<String, Object> props) { this.props = props; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
	}

	private static Item item(String code) {
		Item item = new Item();
		item.setCode(code);
		return item;
	}

	@Test
	public void beanRoundTripsThroughXml() throws IOException {
		Order order = new Order();
		order.setId("o-1");
		order.setName("first");
		order.setCount(3);
		order.setItem(item("main"));
		order.setItems(Arrays.asList(item("a"), item("b")));
		order.setProps(Collections.singletonMap("colour", "red"));
		// A fixed instant so the Date comparison is exact.
		order.setCreated(new Date(1700000000000L));

		Element root = XmlUtils.parseBean(order);
		assertEquals("o-1", root.attributeValue("id"));
		assertEquals("first", root.elementText("title"));
		assertEquals("", root.elementText("note"));

		// asXML serialises the element to text, which parseXml then parses into a fresh Order.
		Order back = XmlUtils.parseXml(root.asXML(), Order.class);
		assertEquals("o-1", back.getId());
		assertEquals("first", back.getName());
		assertEquals(3, back.getCount());
		assertEquals("main", back.getItem().getCode());
		assertEquals(2, back.getItems().size());
		assertEquals("b", back.getItems().get(1).getCode());
		assertEquals(Collections.singletonMap("colour", "red"), back.getProps());
		assertEquals("", back.getNote());
		assertEquals(order.getCreated(), back.getCreated());
	}

	@Test
	public void getChildWalksAPathWithOrWithoutTheRootName() throws IOException {
		Element root = XmlUtils.getRoot("<order><item><code>c</code></item></order>");
		// An absolute path may start with the root's own name, while a relative one starts below
		// the root.
		assertEquals("c", XmlUtils.getChild(root, "/order/item/code").getText());
		assertEquals("c", XmlUtils.getChild(root, "item/code").getText());
		// A missing step gives null instead of an exception.
		assertNull(XmlUtils.getChild(root, "item/missing/code"));
	}

	@Test
	public void badNumberFailsParsing() {
		// parseXml lets the NumberFormatException from converting "x" to int escape.
		assertThrows(NumberFormatException.class, () -> XmlUtils.parseXml("<order><count>x</count></order>", Order.class));
	}
}
