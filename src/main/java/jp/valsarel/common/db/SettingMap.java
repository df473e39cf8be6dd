/*
 * Keeps settings sorted by key like a TreeMap and adds a parent name field; each constructor
 * passes straight through to the matching TreeMap one.
 */
package jp.valsarel.common.db;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 親の名前を保持するTreeMap
 */
public class SettingMap<T, E> extends TreeMap<T, E> {

	private static final long serialVersionUID = -5245546973366969482L;
	/**
	 * Stays null until setParent is called; the map contents do not depend on it.
	 */
	private String parent = null;


	public SettingMap() {
		super();
	}
	public SettingMap(Comparator<? super T> c) {
		super(c);
	}
	public SettingMap(Map<? extends T, ? extends E> m) {
		super(m);
	}

	public SettingMap(SortedMap<T, ? extends E> m) {
		super(m);
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

}
