package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class EmblemTemplatePrice extends PersistentObject {

    private EmblemTemplate emblemTemplate;
    private double price;
    private Date startDate;

    public EmblemTemplatePrice() {
        this(-1);
    }

    public EmblemTemplatePrice(long id) {
        super(id);
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
