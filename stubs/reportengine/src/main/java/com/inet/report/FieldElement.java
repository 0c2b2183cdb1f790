// Stand-in for the report engine API: an element of a report that shows a field.
package com.inet.report;

/**
 * An element that shows the value of a field, with its colors as RGB values.
 */
public class FieldElement {

    private int backColor;

    private int fontColor;

    public void setBackColor( int backColor ) {
        this.backColor = backColor;
    }

    public void setFontColor( int fontColor ) {
        this.fontColor = fontColor;
    }
}
