/*
 * Base for a named, typed value of type T whose subclasses each render the value as text through
 * getDisplayValue.
 */
package net.sysaza.logicblocktestharness.dataitem;

public abstract class DataItem<T> {
	
	/**
	 * These fields are package-private so subclasses in this package read dataItemValue directly.
	 */
	String name;
	DataItemType type;
	T dataItemValue;

	DataItem(String name, DataItemType type) {
		this.name = name;
		this.type = type;
	}

	public void setValue(T value) {
		this.dataItemValue = value;
	}

	public T getValue() {
		return this.dataItemValue;
	}

	public String getName() {
		return this.name;
	}

	public DataItemType getType() {
		return this.type;
	}

	public abstract String getDisplayValue();

}
