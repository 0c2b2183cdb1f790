/*
 * Persistent sorting color pairing a code with a color string; both stay null until set, and the
 * color text is stored as given.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SortingColor extends PersistentObject {
    private String code;
    private String color;

    public SortingColor() {
        this(-1);
    }

    public SortingColor(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
