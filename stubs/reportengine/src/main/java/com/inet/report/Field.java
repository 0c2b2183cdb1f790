// Stand-in for the report engine API: a field (data column) of a report.
package com.inet.report;

import java.io.Serializable;

/**
 * A field of a report. A field is used once it was added to an {@link Engine}.
 */
public class Field implements Serializable {

    /** Value type of number fields. */
    public static final int NUMBER = 1;

    /** Value type of text fields. */
    public static final int STRING = 2;

    private final String name;

    private final int valueType;

    boolean used;

    /**
     * @param name the name of the field
     * @param valueType the type of its values, e.g. {@link #STRING}
     */
    public Field( String name, int valueType ) {
        this.name = name;
        this.valueType = valueType;
    }

    public String getName() {
        return name;
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * @return true if the report contains this field
     */
    public boolean isUsed() {
        return used;
    }
}
