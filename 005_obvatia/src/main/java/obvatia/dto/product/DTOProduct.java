/*
 * Product summary built on PersistentObjectDesc, holding a code, two booleans, an int merchandise
 * type and four DTOCodeDesc references for activity, colour, product group and ranking. The no-arg
 * constructor passes -1 as the id. The full constructor also sets code, merchandise type and
 * flags, and passes one description to the inherited addDescription.
 */
package obvatia.dto.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.dto.DTOCodeDesc;

public class DTOProduct extends PersistentObjectDesc {

    private String code;
    /**
     * DTOActivity, DTOColor and DTOProductGroup start with capitals while dtoProductRanking does
     * not. The getters and setters follow each field's own spelling.
     */
    private DTOCodeDesc DTOActivity;
    private DTOCodeDesc DTOColor;
    private DTOCodeDesc DTOProductGroup;
    private DTOCodeDesc dtoProductRanking;
    private boolean model;
    private boolean pack;
    private int typeOfMerchandise;

    public DTOProduct() {
        this(-1);
    }

    public DTOProduct(long id) {
        super(id);
    }

    /**
     * this(id) must be the first statement, so the id is set before addDescription is called. The
     * parameters run pack then model, the reverse of the field order above, so the two booleans
     * are easy to swap.
     */
    public DTOProduct(long id, String code, DescriptionObject description, int typeOfMerchandise, boolean pack, boolean model) {
        this(id);
        this.code = code;
        addDescription(description);
        this.typeOfMerchandise = typeOfMerchandise;
        this.pack = pack;
        this.model = model;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DTOCodeDesc getDTOActivity() {
        return DTOActivity;
    }

    public void setDTOActivity(DTOCodeDesc DTOActivity) {
        this.DTOActivity = DTOActivity;
    }

    public DTOCodeDesc getDTOColor() {
        return DTOColor;
    }

    public void setDTOColor(DTOCodeDesc DTOColor) {
        this.DTOColor = DTOColor;
    }

    public DTOCodeDesc getDTOProductGroup() {
        return DTOProductGroup;
    }

    public void setDTOProductGroup(DTOCodeDesc DTOProductGroup) {
        this.DTOProductGroup = DTOProductGroup;
    }

    public DTOCodeDesc getDtoProductRanking() {
        return dtoProductRanking;
    }

    public void setDtoProductRanking(DTOCodeDesc dtoProductRanking) {
        this.dtoProductRanking = dtoProductRanking;
    }

    public boolean isModel() {
        return model;
    }

    public void setModel(boolean model) {
        this.model = model;
    }

    public boolean isPack() {
        return pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }
}
