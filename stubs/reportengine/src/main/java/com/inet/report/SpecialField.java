// Stand-in for the report engine API: a field with a value the engine supplies (print date, page number, ...).
package com.inet.report;

/**
 * A field whose value the engine supplies; its special type says which value.
 */
public class SpecialField {

    private final int specialType;

    /**
     * @param specialType which value the engine supplies
     */
    public SpecialField( int specialType ) {
        this.specialType = specialType;
    }

    public int getSpecialType() {
        return specialType;
    }
}
