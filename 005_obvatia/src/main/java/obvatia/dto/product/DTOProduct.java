package obvatia.dto.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.product.ProductRanking;
import obvatia.dto.DTOCodeDesc;

public class DTOProduct extends PersistentObjectDesc {

    private String code;
    private DTOCodeDesc DTOActivity;
    private DTOCodeDesc DTOColor;
    private DTOCodeDesc DTOProductGroup;
    private ProductRanking dtoProductRanking;
    private boolean model;
    private boolean pack;
    private int typeOfMerchandise;

    public String getCode() {
        return code;
    }

    public DTOCodeDesc getDTOActivity() {
        return DTOActivity;
    }

    public DTOCodeDesc getDTOColor() {
        return DTOColor;
    }

    public DTOCodeDesc getDTOProductGroup() {
        return DTOProductGroup;
    }

    public ProductRanking getDtoProductRanking() {
        return dtoProductRanking;
    }

    public boolean isModel() {
        return model;
    }

    public boolean isPack() {
        return pack;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }
}
