/*
 * Lists the kinds of data item, each paired with a lowercase type name, and maps type names given
 * as text back to constants.
 */
package net.sysaza.logicblocktestharness.dataitem;

public enum DataItemType {

	ADDRESS("address"),
	BINARY("binary"),
	CALENDAR("calendar"),
	COLOR("color"),
	CURRENCY("currency"),
	DATE("date"),
	DATE_TIME("datetime"),
	EMAIL("email"),
	ID("id"),
	LINK("link"),
	LOOKUP("lookup"),
	MESSAGE("message"),
	NAME("name"),
	NUMBER("number"),
	OBJECT("object"),
	PHONE("phone"),
	PICTURE("picture"),
	STATIC_TEXT("statictext"),
	SUBTABLE("schema list"),
	TABLE("table"),
	TABLE_LOOKUP("schema lookup"),
	TEXT("text"),
	TEXT_AREA("textarea"),
	TEXT_EDITOR("texteditor"),
	TIME("time"),
	TRUE_FALSE("truefalse");

	/**
	 * Returned by getDataType; for SUBTABLE and TABLE_LOOKUP it holds a spaced name, which getType
	 * also accepts.
	 */
	private final String dataType;

	private DataItemType(String type) {
		this.dataType = type;
	}

	public static DataItemType getType(String type) {
		// Lowercasing makes matching case-insensitive; a null argument throws NullPointerException
		// here.
		type = type.toLowerCase();
		switch (type) {
			case "address":
				return ADDRESS;
			case "binary":
				return BINARY;
			case "calendar":
				return CALENDAR;
			case "color":
				return COLOR;
			case "currency":
				return CURRENCY;
			case "date":
				return DATE;
			case "datetime":
				return DATE_TIME;
			case "email":
				return EMAIL;
			case "id":
				return ID;
			case "link":
				return LINK;
			case "lookup":
				return LOOKUP;
			case "message":
				return MESSAGE;
			case "name":
				return NAME;
			case "number":
				return NUMBER;
			case "object":
				return OBJECT;
			case "phone":
				return PHONE;
			case "picture":
				return PICTURE;
			case "statictext":
				return STATIC_TEXT;
			// Several spellings map to one constant: "subtable" and "schemalist" both give
			// SUBTABLE, and "duration" gives TIME.
			case "schema list":
			case "schemalist":
			case "subtable":
				return SUBTABLE;
			case "table":
				return TABLE;
			case "schemalookup":
			case "tablelookup":
			case "table lookup":
			case "schema lookup":
				return TABLE_LOOKUP;
			case "text":
				return TEXT;
			case "textarea":
				return TEXT_AREA;
			case "texteditor":
				return TEXT_EDITOR;
			case "duration":
			case "time":
				return TIME;
			case "truefalse":
				return TRUE_FALSE;
			default:
				// Any other text is matched against constant names in uppercase, so "true_false"
				// gives TRUE_FALSE; an unknown name makes valueOf throw IllegalArgumentException.
				return valueOf(type.toUpperCase());
		}
	}

	public String getDataType() {
		return this.dataType;
	}

}
