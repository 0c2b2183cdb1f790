// Stand-in for the report engine API: the field a group of a report is formed on.
package com.inet.report;

/**
 * A group of a report, formed on the values of one field.
 */
public class GroupField extends Field {

    private final Field field;

    /**
     * @param field the field whose values form the groups
     */
    public GroupField( Field field ) {
        super( field.getName(), field.getValueType() );
        this.field = field;
    }

    /**
     * @return the field whose values form the groups
     */
    public Field getField() {
        return field;
    }
}
