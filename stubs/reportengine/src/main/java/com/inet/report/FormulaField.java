// Stand-in for the report engine API: a field whose value a formula computes.
package com.inet.report;

/**
 * A field computed by a formula. This stand-in does not evaluate formulas; it keeps their text.
 */
public class FormulaField extends Field {

    private final String formula;

    /**
     * @param name the name of the field
     * @param valueType the type of its values
     * @param formula the text of the formula
     */
    public FormulaField( String name, int valueType, String formula ) {
        super( name, valueType );
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }
}
