/*
 * A GenericPrice that also remembers the EmblemTemplateLine it prices. Its full constructor sets
 * price, start date, line and dbFlag in one call.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.GenericPrice;

import java.sql.Date;

public class EmblemTemplateLinePrice extends GenericPrice {

    private EmblemTemplateLine emblemTemplateLine;

    public EmblemTemplateLinePrice() {
        this(-1);
    }

    public EmblemTemplateLinePrice(long id) {
        super(id);
    }

    public EmblemTemplateLine getEmblemTemplateLine() {
        return emblemTemplateLine;
    }

    public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
        this.emblemTemplateLine = emblemTemplateLine;
    }

    public EmblemTemplateLinePrice(long id, double price, Date startDate, EmblemTemplateLine emblemTemplateLine, char dbFlag) {
        // Runs the id constructor first, then applies each value through its setter. No argument
        // is checked, so a null date or line is stored as null.
        this(id);
        setPrice(price);
        setStartDate(startDate);
        setEmblemTemplateLine(emblemTemplateLine);
        setDbFlag(dbFlag);
    }
}
