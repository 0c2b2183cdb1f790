/*
 * Describes an emblem by two Color references for border and text, an EmblemFont and an int emblem
 * type.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class EmblemProduct extends PersistentObject {

    /**
     * The border and text colours are separate references and may point to the same Color object;
     * nothing here compares them.
     */
    private Color borderColor;
    /**
     * A plain int with no range check; it defaults to 0.
     */
    private int emblemType;
    private EmblemFont font;
    private Color textColor;

    public EmblemProduct() {
        this(-1);
    }

    public EmblemProduct(long id) {
        super(id);
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public int getEmblemType() {
        return emblemType;
    }

    public void setEmblemType(int emblemType) {
        this.emblemType = emblemType;
    }

    public EmblemFont getFont() {
        return font;
    }

    public void setFont(EmblemFont font) {
        this.font = font;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }
}
