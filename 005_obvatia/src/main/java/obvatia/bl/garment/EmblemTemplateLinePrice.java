package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class EmblemTemplateLinePrice extends PersistentObject {

    private EmblemTemplateLine emblemTemplateLine;
    private double price;
    private Date startDate;

    public EmblemTemplateLinePrice() {
        this(-1);
    }

    public EmblemTemplateLinePrice(long id) {
        super(id);
    }

    public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
        this.emblemTemplateLine = emblemTemplateLine;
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
