package com.valsalia.sql.common;

/**
 * 带标识和可选后缀的名称项，提供超类实现，简化子类实现。<br>
 * 相等比较只看名称。
 */
public abstract class AbstractNamedItem implements NamedItem {

	/**
	 * 项名称
	 */
	private String name    = null;
	/**
	 * 标识选项
	 */
	private boolean flag      = false;
	/**
	 * Stays false unless the constructor is given true; there is no setter for it.
	 */
	private boolean suffixed  = false;
	/**
	 * 项名称后缀
	 */
	private String suffix     = null;

	/**
	 *
	 * @param name 名称
	 * @param flag 标识（{@link #isFlag()}）
	 * @param suffixed 是否带后缀（{@link #isSuffixed() }）
	 * @param suffix 后缀，仅在 suffixed 为真时保存
	 */
	public AbstractNamedItem(String name, boolean flag, boolean suffixed, String suffix) {
		this.name = name;
		this.flag = flag;

		// When suffixed is false the suffix argument is dropped, so getSuffix returns null.
		if (suffixed) {
			this.suffixed = suffixed;
			this.suffix   = suffix;
		}
	}

	/**
	 * 获取名称
	 *
	 * @return 名称
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 获取标识
	 *
	 * @return 标识
	 * @see #setFlag(boolean)
	 */
	public final boolean isFlag() {
		return flag;
	}

	/**
	 * 设置标识
	 *
	 * @param flag 布尔值 true/false
	 */
	public final void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * 获取名称项后缀
	 * @return 名称项后缀
	 */
	public final String getSuffix() {
		return suffix;
	}

	/**
	 * 是否为带后缀的名称项
	 * @return 是否为带后缀的名称项
	 */
	public final boolean isSuffixed() {
		return suffixed;
	}

	/**
	 * 判断对象相等, <br/>
	 * 仅比较name属性，可与同类对象或字符串比较
	 * @param o 对比对象
	 * @return 名称相同时为真
	 */
	public final boolean equals(Object o) {
		if (o instanceof AbstractNamedItem) {
			// Compares only names, ignoring flag and suffix. A null name throws
			// NullPointerException. hashCode is derived from the name to match.
			return this.name.equals(((AbstractNamedItem) o).name);
		} else
		if (o instanceof String) {
			// Lets an item equal a plain String of the same name, but String.equals never returns
			// true for an item, so the relation is one-sided.
			return this.name.equals((String) o);
		}
		return false;
	}

	/**
	 * 与 equals 一致，仅由名称计算
	 * @return 名称的哈希值
	 */
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
