/*
 * A GenericPrice that also remembers the EmblemTemplate it prices. Its full constructor sets
 * price, start date, template and dbFlag in one call.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.GenericPrice;

import java.sql.Date;

public class EmblemTemplatePrice extends GenericPrice {

    private EmblemTemplate emblemTemplate;

    public EmblemTemplatePrice() {
        this(-1);
    }

    public EmblemTemplatePrice(long id) {
        super(id);
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }

    public EmblemTemplatePrice(long id, double price, Date startDate, EmblemTemplate emblemTemplate, char dbFlag) {
        // Runs the id constructor first, then applies each value through its setter; a null date
        // or template is stored unchecked.
        this(id);
        setPrice(price);
        setStartDate(startDate);
        setEmblemTemplate(emblemTemplate);
        setDbFlag(dbFlag);
    }
}
