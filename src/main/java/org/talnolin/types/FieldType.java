/*
 * Enumerates field kinds, each with a type label returned by getDesc.
 */
package org.talnolin.types;

/**
 * Custom Data Type or Java Data Type
 */
public enum FieldType {
    NUMBER("Integer"),
    NUMDBL("Double"),
    STRING("String"),
    ARRCNT("arrCount"),
    ARROBJ("arrObject");

    private String desc;

    FieldType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Overloads, not overrides, Object.equals: compares the name ignoring case, so "string"
     * matches STRING.
     */
    public boolean equals(String type) {
        return this.name().equalsIgnoreCase(type);
    }

	/**
	 * formats as FieldType.NAME
	 */
	@Override
    public String toString() {
		return String.format("FieldType.%s", name());
    }
    
}


//[EOF]
