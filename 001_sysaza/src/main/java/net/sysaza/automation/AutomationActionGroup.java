package net.sysaza.automation;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Groups of test actions. Each group is stored and looked up by its short string value.
 */
public enum AutomationActionGroup {
	
	/**
	 * @nw Detail View
	 */
	DETAIL_VIEW("detail"),
	/**
	 * @nw List View
	 */
	LIST_VIEW("list"),
	/**
	 *  @nw Detail List View
	 */
	DETAIL_LIST_VIEW("detaillist"),
	/**
	 * @nw Tree View
	 */
	TREE_VIEW("tree"),
	/**
	 * @nw Utilities
	 */
	UTILITIES("util"),
	/**
	 * @nw Application Context
	 */
	CONTEXT("context"),
	/**
	 *  @nw Sub Table View
	 */
	SUB_TABLE_VIEW("subtable"),
	/**
	 * @nw Composite Application
	 */
	COMPOSITE("composite"),
	;
	
	public final String value;
	
	/**
	 * Built once at class load. Two constants with the same value would make toUnmodifiableMap
	 * throw and the enum fail to load.
	 */
	private static final Map<String,AutomationActionGroup> valueMap=Stream.of(values())
			.collect(Collectors.toUnmodifiableMap(enumValue->enumValue.value, enumValue->enumValue));

	
	private AutomationActionGroup(String value) {
		this.value=value;
	}
	
	@NwDataEnumValueOf
	public static AutomationActionGroup getEnumFromValue(String value) {
		// Returns null for an unknown value.
		return valueMap.get(value);
	}
	
	@Override
	public String toString() {
		// Returns the stored value, not the constant name, so valueOf(toString()) fails.
		return value;
	}

}
