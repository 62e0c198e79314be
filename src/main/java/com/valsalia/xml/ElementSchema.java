/*
 * Declares an element by name and keeps its attribute declarations in two forms. One is insertion
 * order, in a growable array; the other is a map from owner name to a Pair holding the
 * declaration's array index. addAttribute is the only path that fills both, keeping the map and
 * the first attributeCount array slots in step.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>元素声明：保存元素名字及其属性声明。</p>
 *
 */
public final class ElementSchema extends ExternalIdentity {

	/**
	 * 元素属性声明
	 */
	transient DtdAttribute[] attributes;

	/**
	 * 元素属性声明绑定名字表，值类型为Pair：一个属性在attributes数组中的位置和具体声明
	 */
	transient Map attributeMap;

	/**
	 * 属性个数
	 */
	transient int attributeCount = 0;

	/**
	 * 创建新实例
	 *
	 * @param name
	 *            名字
	 */
	public ElementSchema(String name) throws XmlException {

		super(name);

		//选择初始容量

		this.attributes = new DtdAttribute[4];

		this.attributeMap = new HashMap();

		this.attributeCount = 0;

	}

	/**
	 * Returns the backing array itself, whose slots from getAttributeCount() up to its length are
	 * null, so loops should be bounded by the count.
	 */
	public final DtdAttribute[] getAttributes() {
		return attributes;
	}

	public final int getAttributeCount() {
		return attributeCount;
	}

	/**
	 * 获取属性声明
	 *
	 * @param name
	 *            属性名字
	 * @return 属性占位符
	 */
	public final Pair getAttribute(String name) {
		return (Pair) attributeMap.get(name);
	}

	/**
	 * 获取第index个属性声明
	 *
	 * @param index
	 *            序号
	 * @return 属性声明
	 */
	public final DtdAttribute getAttributeAt(int index) {
		return attributes[index];
	}

	/**
	 * 添加属性声明：如果名字与已有的属性声明冲突则抛出异常，否则直接添加
	 *
	 * @param attribute
	 *            属性声明
	 */
	public final void addAttribute(DtdAttribute attribute)
			throws XmlException {

		// The index is taken before the increment below, so it equals the array slot the attribute
		// will occupy.
		Pair pair = new Pair(attributeCount, attribute);
		Object old = attributeMap.put(attribute.getOwnerName(), pair);

		// On a duplicate name the earlier Pair is put back, so the first declaration wins and
		// neither the array nor the count changes.
		if (old != null) {
			attributeMap.put(attribute.getOwnerName(),old);
			throw new XmlException(2,"1","attribute '"
					+ attribute.getOwnerName() + "' is already defined for element '" + this.name + "'.");
		}

		if (attributeCount >= attributes.length) {
			// Capacity doubles when full; starting at 4, the fifth attribute grows the array to 8.
			DtdAttribute tmp[] = new DtdAttribute[attributeCount * 2];
			System.arraycopy(attributes, 0, tmp, 0, attributeCount);
			attributes = tmp;
		}
		attributes[attributeCount++] = attribute;
	}
	 private synchronized void writeObject(ObjectOutputStream os) throws IOException
	    {
		os.defaultWriteObject();
	        os.writeObject(attributes);
	        os.writeObject(attributeMap);
	        os.writeInt(attributeCount);
	    }
	 private synchronized void readObject(ObjectInputStream is) throws IOException,
     ClassNotFoundException
 {
		is.defaultReadObject();   
		attributes=(DtdAttribute[])is.readObject();
		attributeMap=(Map)is.readObject();
		attributeCount=is.readInt();		
 }

}
